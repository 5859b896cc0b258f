package com.obveno.vision;

public final class R {
  private R() {}
}
