/*
 * Declares a contract of no-argument, int, String, d and a_2 methods returning void, int or
 * boolean, plus accessors returning lists of c_2 and DCBaseAOL.
 */
package io.dcloud.h.c.c.f.b.d;

import io.dcloud.h.c.c.a.c_2;
import io.dcloud.h.c.c.a.d;
import io.dcloud.sdk.core.module.DCBaseAOL;

import java.util.List;

public interface b_2 {
    void a();

    void a(int p0);

    void a(d p0);

    void a(a_2 p0);

    void a(String p0);

    boolean b(int p0);

    int c();

    void c(int p0);

    boolean d();

    void e();

    void e(int p0);

    int f();

    List<c_2> g();

    void h();

    List<DCBaseAOL> i();

    boolean k();
}
