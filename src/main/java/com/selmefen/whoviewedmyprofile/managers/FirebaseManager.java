/*
 * Wraps the root reference of the Firebase Realtime Database and reports the outcome of each call
 * through small callback interfaces. Each new instance records itself in a static field, and other
 * code reaches it through getInstance, so one must be constructed first. User records live under
 * users/<encoded email>. After a write or read, the user is handed to FirebaseUserOperator.
 * General partial updates go to any path and report back through MyCallback.
 */
package com.selmefen.whoviewedmyprofile.managers;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selmefen.whoviewedmyprofile.MyApp;
import com.selmefen.whoviewedmyprofile.beans.MyDatabaseUser;

import java.util.Map;

public class FirebaseManager {

    /**
     * Stays null until the first construction, and each later construction replaces it.
     */
    private static FirebaseManager mInstance;
    private FirebaseDatabase database;
    private DatabaseReference myDatabaseRef;


    public FirebaseManager() {
        mInstance = this;
        database = FirebaseDatabase.getInstance();
        myDatabaseRef = database.getReference();
    }

    public FirebaseDatabase getDatabase() {
        return database;
    }
    public DatabaseReference getMyDatabaseRef() {
        return myDatabaseRef;
    }
    public void setMyDatabaseRef(DatabaseReference myDatabaseRef) {
        this.myDatabaseRef = myDatabaseRef;
    }
    public void setDatabase(FirebaseDatabase database) {
        this.database = database;
    }
    public static FirebaseManager getInstance(){
        return mInstance;
    }


    public void writeUserToDatabase(final MyDatabaseUser user){
        // The email goes through MyApp.encodeEmail before it is used as a key, because Firebase
        // keys may not contain characters such as '.'. setValue replaces the whole node.
        myDatabaseRef.child("users").child(MyApp.encodeEmail(user.getEmail())).setValue(user).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(!task.isSuccessful()){
                    Log.d(MyApp.TAG, "writeUserToDatabase:failed ", task.getException());
                }
                // This runs whether or not the write succeeded, so FirebaseUserOperator gets the
                // user even after a failed write.
                FirebaseUserOperator.getInstance().setDatabaseUser(user);
            }
        });
    }

    public void writeMapToDatabase(Map<String, Object> map, String path, final MyCallback callback){
        // updateChildren writes only the keys in the map and leaves sibling data at that path as
        // it was. The callback gets "failed" on error.
        myDatabaseRef.child(path).updateChildren(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(!task.isSuccessful()){
                    Log.d(MyApp.TAG, "writeMapToDatabase:failed ", task.getException());
                    callback.onFailed("failed");
                } else {
                    callback.onSuccess();
                }
            }
        });
    }

    public void getUserFromDatabase(final MyCallback callback){
        Log.d(MyApp.TAG, "getUserFromDatabase: ");
        // Without a signed-in Firebase user there is no email to build the key from, so the call
        // fails at once without querying.
        if(FirebaseUserOperator.getInstance().getFirebaseUser()==null) {
            callback.onFailed("");
            return;
        }
        // A single-value listener reads the node once and is then removed, so the callback fires
        // once.
        myDatabaseRef.child("users/"+MyApp.encodeEmail(FirebaseUserOperator.getInstance().getFirebaseUser().getEmail())).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // If users/<key> does not exist, getValue returns null, and that null is stored as
                // the database user before onSuccess runs.
                if(dataSnapshot!=null) {
                    FirebaseUserOperator.getInstance().setDatabaseUser(dataSnapshot.getValue(MyDatabaseUser.class));
                    callback.onSuccess();
                } else {
                    callback.onFailed("");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(MyApp.TAG, "getUserFromDatabase:failed: ", databaseError.toException());
                callback.onFailed("");
            }
        });
    }

    public void getObjectFromDatabase(String path, Class objectClass){

    }


    /**
     * The methods here pass onFailed only "" or "failed". Only MyCallback is used in this class.
     */
    public interface MyCallback{
        void onSuccess();
        void onFailed(String msg);
    }
    public interface MyCallbackWithInteger{
        void onSuccess(int result);
        void onFailed(String msg);
    }
    public interface MyCallbackWithString{
        void onSuccess(String result);
        void onFailed(String msg);
    }
}
