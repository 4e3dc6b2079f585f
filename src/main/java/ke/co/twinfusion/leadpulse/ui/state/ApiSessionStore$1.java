/*
 * Suspend function value with no parameters, used by ApiSessionStore and driven through create,
 * invoke and invokeSuspend. Each invoke builds a fresh instance tied to the caller's continuation
 * and runs its single step straight away, so one instance is never shared between calls.
 */
package ke.co.twinfusion.leadpulse.ui.state;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;

/** Empty suspend callback: completes immediately without doing anything. */
final class ApiSessionStore$1 extends SuspendLambda implements Function1<Continuation<? super Unit>, Object> {
    int label;

    @Override
    public final Object invokeSuspend(Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // The body never suspends, so label stays 0; any other value means the coroutine was
        // resumed before invoke started it.
        if (label != 0) {
            throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // A failed Result passed in is rethrown here rather than swallowed.
        ResultKt.throwOnFailure(result);
        return Unit.INSTANCE;
    }

    ApiSessionStore$1(Continuation<? super ApiSessionStore$1> continuation) {
        // Arity 1 counts the continuation as the only parameter.
        super(1, (Continuation) continuation);
    }

    @Override
    public final Continuation<Unit> create(Continuation<?> continuation) {
        return (Continuation) new ApiSessionStore$1((Continuation) continuation);
    }

    @Override
    public final Object invoke(Continuation<? super Unit> continuation) {
        return ((ApiSessionStore$1) (Object) create(continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
