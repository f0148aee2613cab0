/*
 * Returns a lambda that defers viewModel.selectArticle(article) until it is invoked.
 */
package com.example.ui.screens

import com.example.data.LawArticle
import com.example.ui.viewmodel.LawViewModel

internal fun selectArticleAction(
    viewModel: LawViewModel,
    article: LawArticle
): () -> Unit = {
    viewModel.selectArticle(article)
}
