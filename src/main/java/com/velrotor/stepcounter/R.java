package com.velrotor.stepcounter;

public final class R {
    private R() {
    }
}
