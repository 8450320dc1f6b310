/*
 * Shows the about screen and, as a hidden image, opens a borderless, untitled dialog with a
 * bundled drawable when the eighth tap on one picture lands within two seconds of the first. The
 * tap count lives in the activity and is cleared on each resume, so taps never carry over from an
 * earlier visit.
 */
package com.ellenia.measip

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {

    private var clickCount = 0
    private var firstClickTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.about_activity)

        // easter egg
        findViewById<ImageView>(R.id.imageView2).setOnClickListener {
            if(clickCount == 0) {
                clickCount = 1
                firstClickTime = System.currentTimeMillis();
            } else if(clickCount == 7){
                // Only the eighth tap reaches here, since taps one to seven raise the count to 7;
                // if it lands 1500 ms after the first tap the image shows, but at 2500 ms it does
                // not.
                if(System.currentTimeMillis() - firstClickTime < 2000) {
                    val dialog = Dialog(this)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    val imageView = ImageView(this)
                    val path = Uri.parse("android.resource://com.ellenia.measip/drawable/eegg")
                    imageView.setImageURI(path)
                    imageView.setOnClickListener{
                        dialog.dismiss()
                    }
                    dialog.addContentView(
                        imageView, RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
                        )
                    )
                    dialog.show()
                }
                // Ends the run whether or not the image was shown, so the next tap restarts the
                // timing.
                clickCount = 0
            } else {
                clickCount++
            }
        }
    }

    override fun onResume() {
        super.onResume()
        clickCount = 0
    }
}
