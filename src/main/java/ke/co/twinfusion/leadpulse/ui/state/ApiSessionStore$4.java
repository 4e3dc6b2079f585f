/*
 * Suspend function value for ApiSessionStore that takes one boolean. The generic two-argument
 * invoke unboxes the boolean and hands it to the typed invoke, which builds a fresh instance
 * through create and runs invokeSuspend with Unit. The boolean reaches create and is then dropped,
 * so true and false give the same result.
 */
package ke.co.twinfusion.leadpulse.ui.state;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/** Empty suspend callback taking a boolean: ignores it and completes immediately. */
final class ApiSessionStore$4 extends SuspendLambda implements Function2<Object, Object, Object> {
    int label;

    @Override
    public final Object invokeSuspend(Object result) {
        // The step finishes in one pass, so label is only valid at 0.
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        if (label != 0) {
            throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        ResultKt.throwOnFailure(result);
        return Unit.INSTANCE;
    }

    ApiSessionStore$4(Continuation<? super ApiSessionStore$4> continuation) {
        // Arity 2 is the boolean plus the continuation.
        super(2, (Continuation) continuation);
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> continuation) {
        // The value argument is not kept on the new instance.
        return (Continuation) new ApiSessionStore$4((Continuation) continuation);
    }

    @Override
    public Object invoke(Object value, Object continuation) {
        // The cast means a null or non-Boolean value fails here, before any coroutine work starts.
        return invoke(((Boolean) value).booleanValue(), (Continuation) continuation);
    }

    public final Object invoke(boolean value, Continuation<? super Unit> continuation) {
        return ((ApiSessionStore$4) (Object) create(Boolean.valueOf(value), continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
