package com.selsarel.shooter.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selsarel.shooter.Item

// Background colour of item cards
private val Card = Color(0xFF1A2440)

/**
 * Draws one item as a card. Setting big enlarges the border, padding and every font size together,
 * so both sizes keep the same layout.
 */
@Composable
fun ItemCard(item: Item, big: Boolean = false, modifier: Modifier = Modifier) {
    // One grade colour feeds both the border and the grade line, so the two always match.
    val c = gradeColor(item.grade)
    Surface(modifier, shape = RoundedCornerShape(16.dp), color = Card, border = BorderStroke(if (big) 3.dp else 2.dp, c)) {
        Row(Modifier.padding(if (big) 16.dp else 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(item.slot.emoji, fontSize = if (big) 44.sp else 26.sp)
            Spacer(Modifier.width(10.dp))
            Column {
                // Shows the grade in brackets, followed by the slot label.
                Text("[${item.grade.label}] ${item.slot.label}", color = c,
                    fontSize = if (big) 14.sp else 11.sp, fontWeight = FontWeight.Bold)
                Text(item.name, color = Color.White, fontSize = if (big) 22.sp else 16.sp, fontWeight = FontWeight.Bold)
                Text(item.statText(), color = Color(0xFFDDE6F5), fontSize = if (big) 16.sp else 13.sp)
            }
        }
    }
}
