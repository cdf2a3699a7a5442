package com.example.shared;

public final class R {
    private R() {}
}
