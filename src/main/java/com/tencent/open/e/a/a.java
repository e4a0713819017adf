/*
 * Declares a subclass of a_2.a that carries one public static boolean flag, initially false.
 */
package com.tencent.open.e.a;

import com.tencent.open.a_2;

public class a extends a_2.a {
    public static boolean a = false;
}
