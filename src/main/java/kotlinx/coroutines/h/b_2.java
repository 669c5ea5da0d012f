package kotlinx.coroutines.h;

import kotlin.Deprecated;
import kotlin.DeprecationLevel;
import kotlin.Metadata;
import kotlin.ReplaceWith;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.test.TestCoroutineContext;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CancellationException;

@Metadata(
   mv = {1, 5, 1},
   k = 2,
   d1 = {"\0\u0018\n\0\n\u0002\u0010\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\u001a+\u0010\0\u001a\u00020\u00012\b\b\u0002\u0010\u0002\u001a\u00020\u00032\u0017\u0010\u0004\u001a\u0013\u0012\u0004\u0012\u00020\u0003\u0012\u0004\u0012\u00020\u00010\u0005\u00a2\u0006\u0002\b\u0006H\u0007\u00a8\u0006\u0007"},
   d2 = {"withTestContext", "", "testContext", "Lkotlinx/coroutines/test/TestCoroutineContext;", "testBody", "Lkotlin/Function1;", "Lkotlin/ExtensionFunctionType;", "kotlinx-coroutines-core"},
   xi = 48
)
public final class b_2 {
    @Deprecated(message = "This API has been deprecated to integrate with Structured Concurrency.", replaceWith = @ReplaceWith(expression = "testContext.runBlockingTest(testBody)", imports = "kotlin.coroutines.test"), level = DeprecationLevel.WARNING)
    public static final void withTestContext(TestCoroutineContext testCoroutineContext, Function1<? super TestCoroutineContext, Unit> testBody) {
        testBody.invoke(testCoroutineContext);
        Iterable<Throwable> exceptions = (Iterable<Throwable>) testCoroutineContext.a();
        // Only cancellations are allowed to remain unhandled
        boolean allCancelled = true;
        if (!(exceptions instanceof Collection) || !((Collection) exceptions).isEmpty()) {
            Iterator<Throwable> iterator = exceptions.iterator();
            while (iterator.hasNext()) {
                if (!(iterator.next() instanceof CancellationException)) {
                    allCancelled = false;
                    break;
                }
            }
        }
        if (!allCancelled) {
            throw new AssertionError(Intrinsics.stringPlus("Coroutine encountered unhandled exceptions:\n", testCoroutineContext.a()));
        }
    }

    public static void withTestContext$default(TestCoroutineContext testCoroutineContext, Function1 function1, int i, Object obj) {
        if ((i & 1) != 0) {
            testCoroutineContext = new TestCoroutineContext(null, 1, null);
        }
        withTestContext(testCoroutineContext, function1);
    }
}
