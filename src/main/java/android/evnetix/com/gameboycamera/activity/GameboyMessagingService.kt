package android.evnetix.com.gameboycamera.activity

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessagingService
import java.util.Calendar

class GameboyMessagingService: FirebaseMessagingService() {
    /**
     * Runs whenever a new messaging token is issued; the token is kept under the user's entry in
     * the database.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser

        when{
            //if we have a user, save the token
            currentUser!=null -> {
                saveToken(currentUser.uid, token)
            }
            else -> {
                //otherwise sign in first and then save the token
                auth.signInAnonymously().addOnCompleteListener(){
                    // If sign-in fails, the token is not saved at all.
                    if(it.isSuccessful){
                        val currentUser = auth.currentUser
                        // currentUser may still be null here, in which case saveToken writes under
                        // a newly pushed entry.
                        saveToken(currentUser?.uid, token)
                    }
                }
            }
        }
    }

    fun saveToken(userId:String?, token:String){
        val database = FirebaseDatabase.getInstance()

        //Saves the token under the user's entry, or under a newly pushed
        //entry when there is no user id.
        val reference = if(userId != null)
            database.getReference("users/$userId")
        else
            database.getReference("users").push()

        val map = HashMap<String, String>()
        // Epoch milliseconds, written as a string.
        map["modificationDate"] = Calendar.getInstance().time.time.toString()
        map["token"] = token

        reference.setValue(map.toMap())
    }
}
