// Stand-in for a DCloud ad SDK type named by io.dcloud.h.c.c.f.b.d.b_2 (not served by any
// registry); nothing calls a member of it.
package io.dcloud.h.c.c.a;

public class c_2 {
}
