package com.google.firebase.firebase_firestore;

public final class R {
  private R() {}
}
