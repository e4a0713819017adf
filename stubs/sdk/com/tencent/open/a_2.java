/*
 * Stand-in for a class of the Tencent Open SDK, which no package registry serves:
 * only the nested class that com.tencent.open.e.a.a extends.
 */
package com.tencent.open;

public class a_2 {

    public static class a {
    }
}
