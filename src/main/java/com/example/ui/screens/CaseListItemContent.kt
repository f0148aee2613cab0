/*
 * Draws one case of a lazy list as a tappable card, looked up by index in items. Each tap asks
 * limitManager before opening the case. When allowed, the tap writes the shared selectedCaseId and
 * screenMode states, which hand control to the case detail view. The trailing icon button passes
 * the case to DeleteCaseAction, which runs on the shared coroutineScope with caseDao and context.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.CaseDao
import com.example.data.LegalCase
import com.example.data.RestrictedFeature
import com.example.data.SubscriptionLimitManager

import kotlinx.coroutines.CoroutineScope

internal class CaseListItemContent(
    private val items: List<Any?>,
    private val limitManager: SubscriptionLimitManager,
    private val selectedCaseId: MutableState<Long>,
    private val screenMode: MutableState<CasesScreenMode>,
    private val coroutineScope: CoroutineScope,
    private val caseDao: CaseDao?,
    private val context: Context
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Every index passed in must hold a LegalCase, otherwise this cast throws
        // ClassCastException.
        val legalCase = items[index] as LegalCase
        val cardColors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f)
        )
        val cardShape = RoundedCornerShape(20.dp)
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, Color.White.copy(alpha = 0.05f), RoundedCornerShape(20.dp))
                .clickable {
                    // Opening a case's details counts against the subscription limit
                    val isAllowed = limitManager.tryConsumeFeature(
                        RestrictedFeature.CASES_MANAGEMENT,
                        "case_${legalCase.id}",
                        0,
                        true
                    )
                    // When the feature is refused, the tap does nothing and the list stays shown.
                    if (isAllowed) {
                        // The id is written before the mode so that whatever reacts to DETAIL
                        // already sees the tapped case.
                        selectedCaseId.value = legalCase.id
                        screenMode.value = CasesScreenMode.DETAIL
                    }
                },
            shape = cardShape,
            colors = cardColors
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight makes the text column fill the row's width left over after the delete
                // button.
                Column(modifier = Modifier.weight(1f)) {
                    Text(legalCase.title, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                    // Blank parts are dropped before joining, so client "A", an empty status and
                    // hearing "B" give "A • B"; if all three are blank the text is empty.
                    Text(
                        listOf(legalCase.clientName, legalCase.currentStatus, legalCase.hearingDate)
                            .filter { it.isNotBlank() }.joinToString(" • "),
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                    )
                }
                IconButton(
                    onClick = DeleteCaseAction(coroutineScope, caseDao, legalCase, context),
                    content = ComposableSingletons.deleteCaseIcon
                )
            }
        }
    }
}
