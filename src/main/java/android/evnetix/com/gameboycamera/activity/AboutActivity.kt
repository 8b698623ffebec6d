/*
 * About screen built from a view binding. It shows a fixed version string, closes when the close
 * button is tapped, and wires two rows: one opens a store listing, the other only shows a note.
 */
package android.evnetix.com.gameboycamera.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.viewbinding.AboutUsBinding
import com.bridetec.camboy.R

class AboutActivity : AppCompatActivity(){

    private lateinit var binding: AboutUsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding =  AboutUsBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        // Mixes findViewById with the binding; both find views in the same inflated layout because
        // setContentView was given binding.root first.
        findViewById<TextView>(R.id.version_number).text = "1.13.1"

        findViewById<ImageButton>(R.id.close_window).setOnClickListener {
            finish()
        }

        binding.splashColorCamLayout.setOnClickListener(){
            try {
                // Tries the store app's market URI first; if no activity can handle it, the caught
                // ActivityNotFoundException falls back to the web page for the same package id.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.bridetec.splashcam")))
            } catch (anfe: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.bridetec.splashcam")))
            }
        }

        // This row opens no link, only a dialog with a fixed message and no buttons.
        binding.vhsCamLayout.setOnClickListener(){
            AlertDialog.Builder(this).setTitle("Important Note")
                .setMessage("Sorry! this App is still under development. If you want to be part of the beta testers write to beta@studio.example. Thanks!")
                .show()
        }
    }

}
