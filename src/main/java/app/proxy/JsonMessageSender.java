package app.proxy;

import com.cymevik.android.MainActivity;

import org.json.JSONObject;

// Bound reference that passes each JSON message to MainActivity.send.
public final class JsonMessageSender extends u2.d_2 implements t2.l_2 {
    public JsonMessageSender(Object receiver, Class type, String name, String descriptor) {
        super(receiver, type, name, descriptor);
    }

    @Override
    public final Object a_3(Object obj) {
        // The argument must be a JSONObject; anything else throws ClassCastException.
        JSONObject message = (JSONObject) obj;
        ((MainActivity) h).send(message);
        return k2.c_2.a;
    }
}
