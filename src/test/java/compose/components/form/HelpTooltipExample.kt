/*
 * A runnable window with an e-mail field and a blue question mark that shows a yellow note when
 * hovered, for trying HelpTooltip's delays by hand.
 */
package compose.components.form

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

/** One line of a form with a help tooltip beside its field. */
fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "Help tooltip") {
        Row(Modifier.padding(16.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            // The field's text is held in remembered state, so it survives recomposition.
            var email by remember { mutableStateOf("") }
            BasicText("E-mail:")
            // The field shows email and writes each edit back to it; without that assignment,
            // typing would change nothing.
            BasicTextField(email, { email = it }, Modifier.width(200.dp).background(Color(0xFFE0E0E0)).padding(4.dp))
            // The question mark is the hovered content, and the note, placed to its right, is the
            // tooltip.
            HelpTooltip(tooltip = {
                BasicText("We send the receipt here.", Modifier.background(Color(0xFFFFF3B0)).padding(8.dp))
            }) {
                BasicText("?", Modifier.background(Color(0xFF2F6FD6)).padding(8.dp, 2.dp), TextStyle(Color.White))
            }
        }
    }
}
