/*
 * Holds fixed Compose UI pieces for a library screen: icons, field labels, search placeholders,
 * dialog titles and button contents for law articles, books and a page reader. Each piece is a val
 * holding a lambda built once when the object initializes, so every read returns the same
 * instance. None of them reads state or parameters, so all text, sizes and colors are fixed.
 * Lambdas typed RowScope.() -> Unit can only run where a RowScope receiver exists, and the others
 * take no receiver. The two Rtl wrappers reuse the title lambdas inside a right-to-left layout
 * direction.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.NavigateBefore
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared, state-free composable lambdas used by the library screen. */
internal object `ComposableSingletons$LibraryScreenKt` {
  /**
   * Icon and text share one dark tint so they read as a single chip label. spacedBy(4.dp) adds
   * space only between the two children, while the 8dp horizontal padding supplies the outer
   * margins.
   */
  internal val addArticleChip: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(space = 4.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
      // This icon has its own content description, so accessibility services can announce it in
      // addition to the Text beside it.
      Icon(
        imageVector = Icons.Default.Add,
        contentDescription = "افزودن ماده",
        modifier = Modifier.size(size = 16.dp),
        tint = Color(0xFF08090C)
      )
      Text(
        text = "ماده جدید",
        color = Color(0xFF08090C),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
      )
    }
  }

  /**
   * No color is set, so the Text falls back to the content color its enclosing container provides.
   * The RowScope receiver means it can only be invoked inside a Row-scoped slot.
   */
  internal val saveNoteText: @Composable RowScope.() -> Unit = {
    Text(
      text = "ذخیره در دیتابیس",
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * White at 0.6 alpha is the muted color shared by every cancel label and field label here,
   * keeping secondary actions weaker than the bold confirm labels.
   */
  internal val cancelNoteText: @Composable RowScope.() -> Unit = {
    Text(
      text = "انصراف",
      color = (Color.White.copy(alpha = 0.6f))
    )
  }

  /**
   * fillMaxWidth is what makes TextAlign.Right visible. Without it the Text is only as wide as its
   * content, and a single line has no room to shift right.
   */
  internal val notePlaceholder: @Composable () -> Unit = {
    Text(
      text = "تحلیل حقوقی، رویه قضایی، نظریه مشورتی یا استناد خود را اینجا بنویسید...",
      modifier = (Modifier.fillMaxWidth()),
      color = (Color.White.copy(alpha = 0.4f)),
      fontSize = 12.sp,
      textAlign = TextAlign.Right
    )
  }

  /**
   * The 0.8 alpha dims the accent compared with the full-strength search icon. clearBookSearchIcon
   * is identical, but as a separate instance it can be changed independently.
   */
  internal val clearArticleSearchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Clear,
      contentDescription = "پاک کردن",
      modifier = Modifier.size(size = 18.dp),
      tint = LuxuryGoldChampagne.copy(alpha = 0.8f)
    )
  }

  /**
   * maxLines = 1 stops the hint from wrapping and growing the field's height on narrow widths.
   */
  internal val articleSearchPlaceholder: @Composable () -> Unit = {
    Text(
      text = "جستجو",
      modifier = Modifier.fillMaxWidth(),
      color = Color.White.copy(alpha = 0.45f),
      fontSize = 12.5.sp,
      textAlign = TextAlign.Right,
      maxLines = 1
    )
  }

  /**
   * Unlike bookSearchIcon, this icon carries a content description, so it is announced by
   * accessibility services.
   */
  internal val articleSearchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = "جستجو",
      tint = LuxuryGoldChampagne
    )
  }

  /**
   * At 17dp, this icon is slightly larger than the 16dp icons used inside chips and buttons.
   */
  internal val copyArticleIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.ContentCopy,
      contentDescription = "کپی ماده",
      modifier = Modifier.size(size = 17.dp),
      tint = Color.White.copy(alpha = 0.6f)
    )
  }

  /**
   * The icon has a null description because the following Text already names the action. Nothing
   * in this lambda arranges its children, so the 4dp Spacer is the only gap between icon and text.
   */
  internal val copyTextButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Outlined.ContentCopy,
      contentDescription = null,
      modifier = Modifier.size(size = 16.dp),
      tint = LuxuryGoldChampagne
    )
    Spacer(modifier = Modifier.width(width = 4.dp))
    Text(
      text = "کپی متن",
      color = LuxuryGoldChampagne
    )
  }

  /**
   * Bold with no color, so it takes the enclosing button's content color like the other confirm
   * labels.
   */
  internal val closeArticleText: @Composable RowScope.() -> Unit = {
    Text(
      text = "بستن",
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * This label names the Room database, while saveNoteText does not mention Room.
   */
  internal val saveArticleText: @Composable RowScope.() -> Unit = {
    Text(
      text = "ذخیره در دیتابیس Room",
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * Same text and color as the other cancel labels. Editing one does not change the rest.
   */
  internal val cancelAddArticleText: @Composable RowScope.() -> Unit = {
    Text(
      text = "انصراف",
      color = (Color.White.copy(alpha = 0.6f))
    )
  }

  /**
   * Also rendered through addArticleTitleRtl. TextAlign.Right is an absolute side, so the title
   * sits at the right edge whatever the layout direction.
   */
  internal val addArticleTitle: @Composable () -> Unit = {
    Text(
      text = "افزودن ماده یا مصوبه جدید به دیتابیس",
      modifier = Modifier.fillMaxWidth(),
      color = LuxuryGoldChampagne,
      fontSize = 16.sp,
      fontWeight = FontWeight.Bold,
      textAlign = (TextAlign.Right)
    )
  }

  /**
   * The provider sets LocalLayoutDirection to Rtl only for the addArticleTitle subtree. The
   * existing lambda is passed as content, so the Text is not duplicated. addArticleTitle is read
   * only when this lambda runs, not when the object initializes.
   */
  internal val addArticleTitleRtl: @Composable () -> Unit = {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, content = addArticleTitle)
  }

  /**
   * Plain muted label with no size override, so it takes its size from the surrounding text style.
   */
  internal val lawTitleLabel: @Composable () -> Unit = {
    Text(
      text = "عنوان قانون (مثلاً قانون مدنی)",
      color = (Color.White.copy(alpha = 0.6f))
    )
  }

  internal val articleCategoryLabel: @Composable () -> Unit = {
    Text(
      text = "دسته\u200cبندی (حقوقی، کیفری، تجاری...)",
      color = (Color.White.copy(alpha = 0.6f))
    )
  }

  internal val articleNumberLabel: @Composable () -> Unit = {
    Text(
      text = "شماره ماده (مثلاً ماده ۱۱۰)",
      color = (Color.White.copy(alpha = 0.6f))
    )
  }

  internal val articleTitleLabel: @Composable () -> Unit = {
    Text(
      text = "عنوان یا موضوع ماده",
      color = (Color.White.copy(alpha = 0.6f))
    )
  }

  /**
   * The trailing asterisk marks this field as required in the label text itself. The label does
   * not enforce the requirement.
   */
  internal val articleContentLabel: @Composable () -> Unit = {
    Text(
      text = "متن ماده قانونی *",
      color = (Color.White.copy(alpha = 0.6f))
    )
  }

  /**
   * This label states in its text that the field is optional.
   */
  internal val articleNoteLabel: @Composable () -> Unit = {
    Text(
      text = "تبصره یا توضیحات (اختیاری)",
      color = (Color.White.copy(alpha = 0.6f))
    )
  }

  /**
   * Confirm label for the book form, bold and uncolored like the other confirm labels.
   */
  internal val saveBookText: @Composable RowScope.() -> Unit = {
    Text(
      text = "ذخیره و نمایه\u200cسازی کتاب",
      fontWeight = FontWeight.Bold
    )
  }

  internal val cancelAddBookText: @Composable RowScope.() -> Unit = {
    Text(
      text = "انصراف",
      color = (Color.White.copy(alpha = 0.6f))
    )
  }

  /**
   * Shown through addBookTitleRtl, in the same way addArticleTitle is shown through
   * addArticleTitleRtl.
   */
  internal val addBookTitle: @Composable () -> Unit = {
    Text(
      text = "افزودن کتاب یا جزوه جدید توسط وکیل",
      modifier = Modifier.fillMaxWidth(),
      color = LuxuryGoldChampagne,
      fontSize = 16.sp,
      fontWeight = FontWeight.Bold,
      textAlign = (TextAlign.Right)
    )
  }

  /**
   * Applies the same right-to-left wrapping to the book title as addArticleTitleRtl does for the
   * article title.
   */
  internal val addBookTitleRtl: @Composable () -> Unit = {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, content = addBookTitle)
  }

  /**
   * SpaceBetween pushes the icon-and-text group to one end of the full-width row and the chevron
   * to the other. Both icons have null descriptions because the Text carries the meaning.
   */
  internal val pickPdfFileRow: @Composable () -> Unit = {
    Row(
        modifier = (Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
      ) {
      Row(
          modifier = Modifier,
          horizontalArrangement = Arrangement.spacedBy(space = 8.dp),
          verticalAlignment = Alignment.CenterVertically
        ) {
        Icon(
          imageVector = Icons.Default.PictureAsPdf,
          contentDescription = null,
          modifier = Modifier.size(size = 18.dp),
          tint = LuxuryGoldChampagne
        )
        Text(
          text = "انتخاب فایل کتاب PDF از حافظه دستگاه",
          color = LuxuryGoldChampagne,
          fontSize = 12.sp,
          fontWeight = FontWeight.Bold
        )
      }
      // NavigateBefore is AutoMirrored, so its direction flips when the layout direction is RTL.
      Icon(
        imageVector = Icons.AutoMirrored.Filled.NavigateBefore,
        contentDescription = null,
        modifier = Modifier.size(size = 16.dp),
        tint = LuxuryGoldChampagne
      )
    }
  }

  internal val bookTitleLabel: @Composable () -> Unit = {
    Text(
      text = "عنوان کتاب یا جزوه *",
      color = (Color.White.copy(alpha = 0.6f))
    )
  }

  internal val bookCategoryLabel: @Composable () -> Unit = {
    Text(
      text = "دسته\u200cبندی (مثلاً حقوق مدنی، آرای وحدت رویه...)",
      color = (Color.White.copy(alpha = 0.6f))
    )
  }

  internal val bookDescriptionLabel: @Composable () -> Unit = {
    Text(
      text = "توضیح کوتاه یا نام مؤلف (اختیاری)",
      color = (Color.White.copy(alpha = 0.6f))
    )
  }

  internal val bookContentLabel: @Composable () -> Unit = {
    Text(
      text = "متن کتاب یا مطالب",
      color = (Color.White.copy(alpha = 0.6f))
    )
  }

  /**
   * softWrap = false together with maxLines = 1 keeps the chip on one line. The default overflow
   * clips any text that does not fit, so it never wraps.
   */
  internal val addTextBookChip: @Composable () -> Unit = {
    Text(
      text = "+ کتاب متنی",
      modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
      color = LuxuryGoldChampagne,
      fontSize = 10.5.sp,
      fontWeight = FontWeight.Bold,
      softWrap = false,
      maxLines = 1
    )
  }

  /**
   * Dark text like addArticleChip, with padding 2dp wider horizontally than addTextBookChip.
   */
  internal val pickPdfChip: @Composable () -> Unit = {
    Text(
      text = "انتخاب PDF",
      modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
      color = Color(0xFF08090C),
      fontSize = 11.sp,
      fontWeight = FontWeight.Bold,
      softWrap = false,
      maxLines = 1
    )
  }

  internal val clearBookSearchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Clear,
      contentDescription = "پاک کردن",
      modifier = Modifier.size(size = 18.dp),
      tint = LuxuryGoldChampagne.copy(alpha = 0.8f)
    )
  }

  internal val bookSearchPlaceholder: @Composable () -> Unit = {
    Text(
      text = "جستجو",
      modifier = Modifier.fillMaxWidth(),
      color = Color.White.copy(alpha = 0.45f),
      fontSize = 12.5.sp,
      textAlign = TextAlign.Right,
      maxLines = 1
    )
  }

  /**
   * Null content description, unlike articleSearchIcon, so this icon is not announced on its own.
   */
  internal val bookSearchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = null,
      tint = LuxuryGoldChampagne
    )
  }

  /**
   * Smaller 11sp text in the accent color, so the reset action reads as a link rather than a
   * primary button.
   */
  internal val resetBookFiltersText: @Composable RowScope.() -> Unit = {
    Text(
      text = "بازنشانی فیلتر کتاب",
      color = LuxuryGoldChampagne,
      fontSize = 11.sp
    )
  }

  /**
   * AutoMirrored ArrowBack points to the right under RTL layout direction.
   */
  internal val readerBackIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "برگشت",
      tint = LuxuryGoldChampagne
    )
  }

  /**
   * Unlike the other search placeholders it sets no maxLines, so this longer hint can wrap onto
   * several lines.
   */
  internal val pageSearchPlaceholder: @Composable () -> Unit = {
    Text(
      text = "جستجوی کلمات کلیدی در صفحات این کتاب...",
      modifier = Modifier.fillMaxWidth(),
      color = Color.White.copy(alpha = 0.45f),
      fontSize = 11.5.sp,
      textAlign = (TextAlign.Right)
    )
  }

  internal val pageSearchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = null,
      modifier = Modifier.size(size = 18.dp),
      tint = LuxuryGoldChampagne
    )
  }

  /**
   * Full-strength tint, unlike the 0.8 alpha used by the article and book clear icons.
   */
  internal val clearPageSearchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Clear,
      contentDescription = "پاک کردن",
      modifier = Modifier.size(size = 18.dp),
      tint = LuxuryGoldChampagne
    )
  }

  /**
   * Bold accent title, with no alignment or width set.
   */
  internal val goToPageTitle: @Composable () -> Unit = {
    Text(
      text = "برو به صفحه",
      color = LuxuryGoldChampagne,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * Muted label in the same style as the form field labels above.
   */
  internal val pageNumberLabel: @Composable () -> Unit = {
    Text(
      text = "شماره صفحه",
      color = (Color.White.copy(alpha = 0.6f))
    )
  }

  /**
   * Confirm label for the go-to-page action, bold and uncolored like the other confirm labels.
   */
  internal val confirmGoToPageText: @Composable RowScope.() -> Unit = {
    Text(
      text = "تایید",
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * Identical to the other cancel labels but kept as its own instance.
   */
  internal val cancelGoToPageText: @Composable RowScope.() -> Unit = {
    Text(
      text = "انصراف",
      color = (Color.White.copy(alpha = 0.6f))
    )
  }
}
