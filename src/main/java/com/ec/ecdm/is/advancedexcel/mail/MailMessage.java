package com.ec.ecdm.is.advancedexcel.mail;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MailMessage {

	Logger log = Logger.getLogger(MailMessage.class.getName());

	static final String DOC_TEMPLATE = "<?xml version='1.0' encoding='ISO-8859-1'?>"
			+ "<MsgList>"
			+ "\t<Msg Type='' System='' Revision='' Priority='' TestFlag=''>"
			+ "\t\t<Header>"
			+ "\t\t\t<RecipientList TO='' CC=''/>"
			+ "\t\t\t<Sender CompanyNumber='' CompanyName='' ContactCode='' ContactName='' Ident=''/>"
			+ "\t\t\t<Receiver CompanyNumber='' CompanyName='' ContactCode='' ContactName='' Ident='' SubIdent=''/>"
			+ "\t\t\t<Generated Date='' GeneratedBy=''/>"
			+ "\t\t\t<Subject/>"
			+ "\t\t\t<Period FromDate='' ToDate=''/>"
			+ "\t\t</Header>" + "\t</Msg>" + "</MsgList>";

	Document doc = null;

	public MailMessage() {
		try {
			doc = DocumentHelper.parseText(DOC_TEMPLATE);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}

	public String getConvertedMessage() {
		return doc.asXML();
	}

	public void setMessageType(String type) {
		Element msg = (Element) doc.selectSingleNode("MsgList/Msg");
		msg.attribute("Type").setValue(type);
	}

	public void setMessageFromDate(String fromDate) {
		Element period = (Element) doc
				.selectSingleNode("MsgList/Msg/Header/Period");
		period.attribute("FromDate").setValue(fromDate);
	}

}
