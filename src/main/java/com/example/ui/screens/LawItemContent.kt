/*
 * Renders one law-list row by casting the item at the given index to a LawArticle and reading the
 * current search query. It then builds callbacks that route selection, favorite toggling, note
 * editing and copying to the view model or the supplied handlers, and passes them to
 * LuxuryLawArticleCard.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.data.LawArticle
import com.example.data.RestrictedFeature
import com.example.data.SubscriptionLimitManager
import com.example.ui.viewmodel.LawViewModel

class LawItemContent(
    private val items: List<Any?>,
    private val viewModel: LawViewModel,
    private val roomLawsLimitManager: SubscriptionLimitManager,
    private val onOpenEditNote: (LawArticle) -> Unit,
    private val onCopyArticle: (LawArticle) -> Unit,
    private val searchQuery: State<String>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the list holds anything other than a LawArticle at this index.
        val article = items[index] as LawArticle
        val query = searchQuery.value
        val onSelect: () -> Unit = { viewModel.selectArticle(article) }
        val onToggleFavorite: () -> Unit = {
            if (article.isFavorite || roomLawsLimitManager.tryConsumeFeature(RestrictedFeature.LIBRARY_NOTES, "note_${article.id}", showDialogOnBlock = true)) {
                viewModel.toggleFavorite(article)
            }
        }
        val onOpenEdit: () -> Unit = { onOpenEditNote(article) }
        val onCopy: () -> Unit = { onCopyArticle(article) }
        LuxuryLawArticleCard(article, query, onSelect, onToggleFavorite, onOpenEdit, onCopy)
    }
}
