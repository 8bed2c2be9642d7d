/*
 * Wraps MainActivity.send as a Kotlin Function1 value. invoke casts its argument, so anything
 * other than a JSONObject throws ClassCastException.
 */
package app.proxy;

import com.cymevik.android.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

import org.json.JSONObject;

// Bound reference that passes each JSON message to MainActivity.send.
public final class JsonMessageSender extends FunctionReferenceImpl implements Function1 {
    public JsonMessageSender(Object receiver, Class type, String name, String descriptor) {
        // The leading 1 is the arity. receiver is the bound object that invoke casts to
        // MainActivity.
        super(1, receiver, type, name, descriptor, 0);
    }

    @Override
    public final Object invoke(Object obj) {
        JSONObject message = (JSONObject) obj;
        ((MainActivity) receiver).send(message);
        return Unit.INSTANCE;
    }
}
