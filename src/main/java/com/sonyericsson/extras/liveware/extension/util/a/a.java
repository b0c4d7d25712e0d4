package com.sonyericsson.extras.liveware.extension.util.a;

/**
 * 状態遷移を管理し、各段階でコールバックを呼び出す基底クラス。
 */
public abstract class a {
    /** 状態: 0 = 初期状態、1 = a() または c() の後、2 = b() の後 */
    private int a;

    /**
     * a() から呼ばれる。
     */
    public void g() {
    }

    /**
     * d() から呼ばれる。
     */
    public void h() {
    }

    /**
     * c() から呼ばれる。
     */
    public void i() {
    }

    /**
     * b() から呼ばれる。
     */
    public void j() {
    }

    public void a(int type, int code, long time) {
    }

    /**
     * e() から呼ばれる。
     */
    public void f() {
    }

    public void a(final b obj) {
    }

    public void b(final int code) {
    }

    public void a(final d dtls) {
    }

    public void a(final b obj, int x, int y) {
    }

    public void a(final c obj) {
    }

    public void a(int sensorId) {
    }

    public void c(int sensorId) {
    }

    public void a(int sensorId, int latency) {
    }

    /**
     * a() and c() both move to state 1, and b() moves to state 2. Each callback runs after the
     * state is set.
     */
    public final void a() {
        a = 1;
        g();
    }

    public final void b() {
        a = 2;
        j();
    }

    public final void c() {
        a = 1;
        i();
    }

    /**
     * 状態 2 なら先に c() を呼んでから初期状態に戻す。
     */
    public final void d() {
        // From state 2, c() runs first so i() fires before h(). The state ends at 0 either way.
        if (a == 2) {
            c();
        }
        a = 0;
        h();
    }

    /**
     * 状態を 2 → 1 → 0 の順に戻してから f() を呼ぶ。
     */
    public final void e() {
        // From state 2, c() drops to 1 and d() then finishes the teardown. From state 0, only f()
        // runs.
        if (a == 2) {
            c();
        }
        if (a == 1) {
            d();
        }
        f();
    }
}
