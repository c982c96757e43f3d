package testsupport;

import com.ec.eccore.controller.event.ErrorObject;
import com.ec.frmw.is.engine.process.I_DataTransferCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A user's engine callback (CALLBACK_CLASSPATH): notes the configuration and errors of each DTO handled. */
public class RecordingCallback implements I_DataTransferCallback {

    public static final List<String> calls = new ArrayList<String>();

    public void dtoHandeled(Map dto, ErrorObject code, String targetPlugInfo) {
        calls.add(dto.get("META_ATTR_CONFIG_ID") + " " + targetPlugInfo + " " + code.getErrors());
    }
}
