/*
 * Builds a WSDL definition in memory with the javax.wsdl factory and writes it to the given
 * writer. The definition holds one request-response operation, getClassData. Its input message
 * carries a single parameters part and its output message has no parts. A port type, a binding and
 * a service with one port tie the operation together.
 */
package com.ec.frmw.is.ext.ws.services.impl;

import com.ec.frmw.is.ext.ws.services.WSDLGenerator;

import java.io.Writer;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.OperationType;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;

public class WSDLGeneratorImpl implements WSDLGenerator {

	/* (non-Javadoc)
	 * @see com.ec.frmw.is.ext.ws.services.WSDLGenerator#genWSDL(java.lang.String, java.io.Writer)
	 */
	public void genWSDL(String className, Writer out) throws WSDLException {
		WSDLFactory fac = WSDLFactory.newInstance();
		Definition def = fac.newDefinition();
		def.setTargetNamespace("http://framework.example/ec");
		// An empty Types section is attached; no schema content is added to it.
		Types types = def.createTypes();
		def.setTypes(types);
		Message request = def.createMessage();
		QName rName = new QName("GetClassDataRequest");
		request.setQName(rName);
		// The request part refers to an element by QName rather than to a type.
		Part reqPart = def.createPart();
		reqPart.setName("parameters");
		reqPart.setElementName(new QName("GetClassDataRequest"));
		request.addPart(reqPart);
		def.addMessage(request);
		Message response = def.createMessage();
		QName sName = new QName("GetClassDataResponse");
		response.setQName(sName);
		def.addMessage(response);
		PortType pt = def.createPortType();
		Operation getClassData = def.createOperation();
		getClassData.setName("getClassData");
		Input input = def.createInput();
		input.setMessage(request);
		getClassData.setInput(input);
		Output output = def.createOutput();
		output.setMessage(response);
		getClassData.setOutput(output);
		getClassData.setStyle(OperationType.REQUEST_RESPONSE);
		pt.addOperation(getClassData);
		def.addPortType(pt);
		Binding binding = def.createBinding();
		binding.setPortType(pt);
		// The binding operation takes its name from the operation, so the two match by name.
		BindingOperation op = def.createBindingOperation();
		op.setOperation(getClassData);
		op.setName(getClassData.getName());
		def.addBinding(binding);
		Service srv = def.createService();
		def.addService(srv);
		srv.setQName(new QName("MyService"));
		Port port = def.createPort();
		port.setBinding(binding);
		port.setName("MyPort");
		srv.addPort(port);
		// The binding operation is attached after the service is built. The written output still
		// contains it because the binding is the same object already added to the definition.
		binding.addBindingOperation(op);

		// Serialisation runs only once the whole object graph is complete. A WSDLException from
		// the factory or the writer propagates to the caller.
		WSDLWriter writer = fac.newWSDLWriter();
		writer.writeWSDL(def,out);
	}
}
