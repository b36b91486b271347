package com.apptimize;

final class HookState {
    static boolean flipped;

    private HookState() {
    }
}
