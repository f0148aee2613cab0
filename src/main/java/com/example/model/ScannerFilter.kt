/*
 * Defines a fixed set of image filters for scanned documents, each carrying an id, a display
 * title, a description and a category label, with a 4×5 colour matrix chosen by an exhaustive
 * when. Each matrix is row-major: every row gives the R, G, B and A multipliers and then an
 * additive offset on the 0–255 channel scale. Every filter's fourth row is the identity row, so
 * alpha always passes through unchanged. Adding a constant forces a new branch here, because the
 * when is used as an expression and must cover every constant.
 */
package com.example.model

enum class ScannerFilter(
    val id: String,
    val titleFa: String,
    val descriptionFa: String,
    val categoryFa: String
) {
    ORIGINAL("original", "اصل سند", "بدون تغییر و طبیعی", "عمومی"),
    MAGIC_COLOR("magic_color", "رنگ جادویی", "روشن‌سازی هوشمند و حذف تیرگی", "اسنادی"),
    HIGH_CONTRAST_DOC("high_contrast", "کنتراست اسنادی", "افزایش تفکیک خطوط و متن", "اسنادی"),
    SMART_BW("smart_bw", "سیاه و سفید هوشمند", "متن کاملاً خوانا بدون سایه", "متنی"),
    CRISP_BW("crisp_bw", "فتوکپی تمیز", "حذف کامل بافت و نویز کاغذ", "متنی"),
    GRAYSCALE("grayscale", "خاکستری استاندارد", "مقیاس خاکستری یکدست و دقیق", "اسنادی"),
    DEEP_GRAY("deep_gray", "خاکستری عمیق", "تقویت جوهرهای کم‌رنگ و کاربنی", "اسنادی"),
    TEXT_SHARPEN("text_sharpen", "تقویت متن و خط", "برجسته‌سازی دستخط و مهرها", "متنی"),
    SHADOW_REMOVER("shadow_remover", "حذف سایه دست", "جبران نور یکنواخت و حذف سایه", "نوری"),
    WARM_OFFICE("warm_office", "نور گرم دفتری", "تعدیل نور زرد لامپ‌های تنگستن", "نوری"),
    COOL_STUDIO("cool_studio", "نور سرد مهتابی", "شفافیت نور روز اداری", "نوری"),
    STAMP_VIVID("stamp_vivid", "تقویت مهر و تمبر", "برجسته‌سازی جوهر قرمز و آبی", "ویژه"),
    VINTAGE_BOOK("vintage_book", "کتاب و اسناد کهن", "تنالیته سپیا برای متون قدیمی", "ویژه"),
    BLUEPRINT("blueprint", "بلوپرینت مهندسی", "زمینه آبی و خطوط روشن سفید", "تخصصی"),
    INVERT_NEGATIVE("invert_negative", "نگاتیو / تخته سیاه", "معکوس‌سازی کامل رنگ‌ها", "تخصصی"),
    HIGHLIGHTER_BOOST("highlighter_boost", "تقویت هایلایتر", "درخشش علامت‌های فسفری", "اسنادی"),
    DENOISE_PAPER("denoise_paper", "کاغذ تمیز و صاف", "کاهش چین و چروک و نویز کاغذ", "اسنادی"),
    GOLDEN_LIGHT("golden_light", "نور طلایی مجلل", "درخشش گرم متون و سربرگ‌ها", "نوری"),
    NIGHT_MODE("night_mode", "حالت شب / مطالعه", "تاریک‌سازی پس‌زمینه برای چشم", "تخصصی"),
    VIBRANT_COLOR("vibrant_color", "رنگ‌های زنده", "تقویت غلظت رنگ‌های شناسنامه و کارت", "عمومی"),
    PHOTOCOPY_RETRO("photocopy_retro", "فتوکپی رترو", "سبک چاپ کلاسیک بایگانی", "ویژه"),
    CLEAN_SLATE("clean_slate", "سفیدسازی حداکثری", "پس‌زمینه سفید برفی برای رسیدها", "اسنادی"),
    DRAMATIC_CONTRAST("dramatic_contrast", "کنتراست امضا", "وضوح حداکثری امضا و اثر انگشت", "ویژه"),
    ULTRA_BRIGHT("ultra_bright", "نور فوق‌العاده", "اسکن در محیط‌های خیلی تاریک", "نوری");

    /**
     * هر فیلتر ۲۰ پارامتر ماتریس ۴×۵ لازم برای ColorMatrix را بر می‌گرداند.
     */
    fun getColorMatrix(): FloatArray {
        return when (this) {
            ORIGINAL -> floatArrayOf(
                1f, 0f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f, 0f,
                0f, 0f, 1f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f
            )
            // Brightens by scaling each channel by 1.35 and adding 22: 100 becomes 157, and any
            // input from 173 up exceeds 255 and clips to white.
            MAGIC_COLOR -> floatArrayOf(
                1.35f, 0f, 0f, 0f, 22f,
                0f, 1.35f, 0f, 0f, 22f,
                0f, 0f, 1.35f, 0f, 22f,
                0f, 0f, 0f, 1f, 0f
            )
            // Stretches contrast around the middle: 1.7x − 40 sends 23 and below to 0 and 174 and
            // above to 255, so faint background turns white.
            HIGH_CONTRAST_DOC -> floatArrayOf(
                1.7f, 0f, 0f, 0f, -40f,
                0f, 1.7f, 0f, 0f, -40f,
                0f, 0f, 1.7f, 0f, -40f,
                0f, 0f, 0f, 1f, 0f
            )
            // Each output channel is the same weighted sum, so the result is gray: on a gray input
            // g it gives 3.9g − 145. That yields black below about 38 and white above about 102,
            // so gray 50 becomes 50 and gray 128 clips to 255.
            SMART_BW -> floatArrayOf(
                1.2f, 2.3f, 0.4f, 0f, -145f,
                1.2f, 2.3f, 0.4f, 0f, -145f,
                1.2f, 2.3f, 0.4f, 0f, -145f,
                0f, 0f, 0f, 1f, 0f
            )
            // Uses the same approach as SMART_BW with steeper weights (sum 6.8, offset −220), so
            // the gray band that is not forced to 0 or 255 narrows to roughly 33–70.
            CRISP_BW -> floatArrayOf(
                2.5f, 3.5f, 0.8f, 0f, -220f,
                2.5f, 3.5f, 0.8f, 0f, -220f,
                2.5f, 3.5f, 0.8f, 0f, -220f,
                0f, 0f, 0f, 1f, 0f
            )
            // The weights sum to 1.0, so neutral grays keep their value; pure red (255, 0, 0)
            // becomes about 54.
            GRAYSCALE -> floatArrayOf(
                0.213f, 0.715f, 0.072f, 0f, 0f,
                0.213f, 0.715f, 0.072f, 0f, 0f,
                0.213f, 0.715f, 0.072f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f
            )
            // Gives gray g the value 1.32g − 45, which darkens low values: 34 drops to 0 while 200
            // becomes 219.
            DEEP_GRAY -> floatArrayOf(
                0.32f, 0.85f, 0.15f, 0f, -45f,
                0.32f, 0.85f, 0.15f, 0f, -45f,
                0.32f, 0.85f, 0.15f, 0f, -45f,
                0f, 0f, 0f, 1f, 0f
            )
            // Gray g maps to 1.35g − 15, while any difference between two channels is multiplied
            // by 1.65, so coloured ink gains saturation.
            TEXT_SHARPEN -> floatArrayOf(
                1.55f, -0.1f, -0.1f, 0f, -15f,
                -0.1f, 1.55f, -0.1f, 0f, -15f,
                -0.1f, -0.1f, 1.55f, 0f, -15f,
                0f, 0f, 0f, 1f, 0f
            )
            SHADOW_REMOVER -> floatArrayOf(
                1.15f, 0f, 0f, 0f, 48f,
                0f, 1.15f, 0f, 0f, 48f,
                0f, 0f, 1.15f, 0f, 48f,
                0f, 0f, 0f, 1f, 0f
            )
            // Tints toward yellow: white becomes (255, 255, 219) after clipping, because the blue
            // row sums to 0.9 with a −10 offset.
            WARM_OFFICE -> floatArrayOf(
                1.2f, 0.1f, 0f, 0f, 15f,
                0.05f, 1.1f, 0f, 0f, 10f,
                0f, 0.05f, 0.85f, 0f, -10f,
                0f, 0f, 0f, 1f, 0f
            )
            // Black becomes (0, 10, 35), and white clips to (255, 255, 255), so the blue cast
            // shows mainly in darker tones.
            COOL_STUDIO -> floatArrayOf(
                0.85f, 0f, 0.15f, 0f, 0f,
                0f, 1.05f, 0.1f, 0f, 10f,
                0.05f, 0.15f, 1.35f, 0f, 35f,
                0f, 0f, 0f, 1f, 0f
            )
            STAMP_VIVID -> floatArrayOf(
                1.6f, -0.2f, -0.2f, 0f, 10f,
                -0.2f, 1.2f, -0.2f, 0f, 5f,
                -0.2f, -0.2f, 1.6f, 0f, 15f,
                0f, 0f, 0f, 1f, 0f
            )
            VINTAGE_BOOK -> floatArrayOf(
                0.393f, 0.769f, 0.189f, 0f, 25f,
                0.349f, 0.686f, 0.168f, 0f, 15f,
                0.272f, 0.534f, 0.131f, 0f, -5f,
                0f, 0f, 0f, 1f, 0f
            )
            // Black input becomes (30, 80, 160), and white gives R and G negative values that clip
            // to 0 with B clipped to 255, so white becomes pure blue.
            BLUEPRINT -> floatArrayOf(
                -0.2f, -0.5f, -0.1f, 0f, 30f,
                -0.3f, -0.4f, -0.1f, 0f, 80f,
                -0.2f, -0.3f, 1.6f, 0f, 160f,
                0f, 0f, 0f, 1f, 0f
            )
            // Maps each channel x to 255 − x, so 30 becomes 225.
            INVERT_NEGATIVE -> floatArrayOf(
                -1f, 0f, 0f, 0f, 255f,
                0f, -1f, 0f, 0f, 255f,
                0f, 0f, -1f, 0f, 255f,
                0f, 0f, 0f, 1f, 0f
            )
            HIGHLIGHTER_BOOST -> floatArrayOf(
                1.4f, 0.2f, -0.3f, 0f, 15f,
                0.1f, 1.5f, -0.2f, 0f, 20f,
                -0.3f, -0.2f, 0.8f, 0f, -15f,
                0f, 0f, 0f, 1f, 0f
            )
            // Mixes 5% of the other two channels into each channel, so a gray g becomes 1.05g +
            // 20; gray 224 and above clips to white.
            DENOISE_PAPER -> floatArrayOf(
                0.95f, 0.05f, 0.05f, 0f, 20f,
                0.05f, 0.95f, 0.05f, 0f, 20f,
                0.05f, 0.05f, 0.95f, 0f, 20f,
                0f, 0f, 0f, 1f, 0f
            )
            GOLDEN_LIGHT -> floatArrayOf(
                1.35f, 0.2f, 0f, 0f, 25f,
                0.15f, 1.2f, 0f, 0f, 18f,
                0f, 0.1f, 0.7f, 0f, -15f,
                0f, 0f, 0f, 1f, 0f
            )
            // Gray inversion: white becomes 0 after clipping, and black becomes 190, so dark ink
            // ends up as light gray.
            NIGHT_MODE -> floatArrayOf(
                -0.3f, -0.6f, -0.1f, 0f, 190f,
                -0.3f, -0.6f, -0.1f, 0f, 190f,
                -0.3f, -0.6f, -0.1f, 0f, 190f,
                0f, 0f, 0f, 1f, 0f
            )
            // Gray g becomes 1.15g, while channel differences such as R − G are multiplied by 1.6.
            VIBRANT_COLOR -> floatArrayOf(
                1.45f, -0.15f, -0.15f, 0f, 0f,
                -0.15f, 1.45f, -0.15f, 0f, 0f,
                -0.15f, -0.15f, 1.45f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f
            )
            PHOTOCOPY_RETRO -> floatArrayOf(
                1.8f, 0.4f, 0.1f, 0f, -60f,
                0.2f, 1.7f, 0.2f, 0f, -60f,
                0.1f, 0.3f, 1.8f, 0f, -60f,
                0f, 0f, 0f, 1f, 0f
            )
            CLEAN_SLATE -> floatArrayOf(
                1.4f, 0f, 0f, 0f, 45f,
                0f, 1.4f, 0f, 0f, 45f,
                0f, 0f, 1.4f, 0f, 45f,
                0f, 0f, 0f, 1f, 0f
            )
            // Computes 2.1x − 80, so 38 and below clip to black and 160 and above clip to white.
            DRAMATIC_CONTRAST -> floatArrayOf(
                2.1f, 0f, 0f, 0f, -80f,
                0f, 2.1f, 0f, 0f, -80f,
                0f, 0f, 2.1f, 0f, -80f,
                0f, 0f, 0f, 1f, 0f
            )
            // Computes 1.5x + 65, so black lifts to 65 and any value from 127 up clips to white.
            ULTRA_BRIGHT -> floatArrayOf(
                1.5f, 0f, 0f, 0f, 65f,
                0f, 1.5f, 0f, 0f, 65f,
                0f, 0f, 1.5f, 0f, 65f,
                0f, 0f, 0f, 1f, 0f
            )
        }
    }
}
