// Stand-in for the Firebase Realtime Database (see FirebaseDatabase): nothing here fails.
package com.google.firebase.database;

public class DatabaseError {
}
