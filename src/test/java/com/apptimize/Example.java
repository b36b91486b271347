/*
 * A caller's path: a printing hook on Shop.price, real results fed to invokeWithHooks as an engine
 * would, a handler on greeting, and a string key for lookupMethod; nothing is asserted.
 */
package com.apptimize;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A caller's use of MethodHooks, with the test's stand-in engine making the hooked calls.
 * Run it with {@code mvn -B test -Dtest=Example}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    static class Shop {
        String price(String item) { return item + " costs 3"; }
        String greeting() { return "welcome"; }
    }

    @Test
    public void run() throws Exception {
        // initialize stops at the hidden string table here, so start where it would leave off
        MethodHooksTest.startBehindInitialize();

        Method price = Shop.class.getDeclaredMethod("price", String.class);
        // The hook gets the argument array and the original result, printing for example
        // price(tea) -> tea costs 3.
        MethodHooks.addHook(price, new DebugFlags() {
            @Override
            public void onCall(Method method, Object obj, Object[] args, Object result) {
                System.out.println("hook saw " + method.getName() + "(" + args[0] + ") -> " + result);
            }
        });
        // The engine's part: each hooked call of price goes through invokeWithHooks
        Shop shop = new Shop();
        for (String item : new String[] {"tea", "cake"}) {
            // shop.price runs first and its result is passed third; with no handler set, that same
            // result is printed back.
            System.out.println("call returned " + MethodHooks.invokeWithHooks(shop, price, shop.price(item), item));
        }

        Method greeting = Shop.class.getDeclaredMethod("greeting");
        // A handler decides the return value, so welcome comes back as welcome, from the handler.
        MethodHooks.setHandler(greeting, (method, obj, result) -> result + ", from the handler");
        System.out.println("handler answered " + MethodHooks.invokeWithHooks(shop, greeting, shop.greeting()));

        // The literal "price" is one interned String at both calls, so lookupMethod finds the
        // registered key.
        MethodHooks.registerMethod("price", price);
        System.out.println("lookupMethod(\"price\") gives " + MethodHooks.lookupMethod("price"));
    }
}
