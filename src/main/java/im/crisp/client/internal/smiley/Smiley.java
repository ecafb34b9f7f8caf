/*
 * Maps text emoticons to bundled smiley images and lays them over a string as image spans. Each
 * constant holds a resource key, a text form from toText() and a regex from getRegex().
 * getSmileySpans runs the regex of every smiley in getList() order over the input, loads and
 * scales the matching drawable, and records an ImageSpan for each match. getSmiledString then sets
 * those spans on a SpannableStringBuilder. NONE has no text, no regex and no entry in getList().
 */
package im.crisp.client.internal.smiley;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.util.DimensionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serialized names are the JSON values, while the constructor argument is the drawable key without
 * the hyphen: BIG_SMILE is "big-smile" in JSON but the resource crisp_smiley_bigsmile.
 */
public enum Smiley {
  @SerializedName("angry") ANGRY("angry"),
  @SerializedName("blushing") BLUSHING("blushing"),
  @SerializedName("confused") CONFUSED("confused"),
  @SerializedName("cool") COOL("cool"),
  @SerializedName("crying") CRYING("crying"),
  @SerializedName("embarrased") EMBARRASED("embarrased"),
  @SerializedName("heart") HEART("heart"),
  @SerializedName("laughing") LAUGHING("laughing"),
  @SerializedName("sad") SAD("sad"),
  @SerializedName("sick") SICK("sick"),

  @SerializedName("big-smile") BIG_SMILE("bigsmile"),
  @SerializedName("small-smile") SMALL_SMILE("smallsmile"),

  @SerializedName("surprised") SURPRISED("surprised"),
  @SerializedName("thumbs-up") THUMBS_UP("thumbsup"),
  @SerializedName("tongue") TONGUE("tongue"),
  @SerializedName("winking") WINKING("winking"),

  @SerializedName("none") NONE("none"),
  ;

  /**
   * Side lengths in dp for the square smiley bitmap; getDrawable converts them to pixels.
   */
  public enum SmileySize {
    SMALL(16),
    LARGE(32);

    private final int size;

    SmileySize(int number) {
      this.size = number;
    }
  }

  /**
   * Image spans are centered from Android Q, where ALIGN_CENTER exists, and bottom-aligned on
   * earlier versions.
   */
  private static final int ALIGN;
  static {
    ALIGN = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? DynamicDrawableSpan.ALIGN_CENTER : DynamicDrawableSpan.ALIGN_BOTTOM;
  }

  /**
   * Group 1 and the lookahead make a smiley stand alone: at the start or end of the text, next to
   * whitespace, or inside parentheses. Only group 2, the smiley itself, gets the image span. The
   * lookahead leaves the space after a smiley to the next one, so ":) :)" gives two matches.
   */
  private static final Pattern REGEX_ANGRY = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?@)(?=$|\\s|\\))");
  private static final Pattern REGEX_BLUSHING = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?\\$)(?=$|\\s|\\))");
  private static final Pattern REGEX_CONFUSED = Pattern.compile("(^|\\s|\\()(x(?:-)?\\))(?=$|\\s|\\))");
  private static final Pattern REGEX_COOL = Pattern.compile("(^|\\s|\\()(8(?:-)?\\))(?=$|\\s|\\))");
  /**
   * Both a straight and a typographic apostrophe are accepted, as in LAUGHING.
   */
  private static final Pattern REGEX_CRYING = Pattern.compile("(^|\\s|\\()((?:=|:)(?:'|’)(?:-)?\\()(?=$|\\s|\\))");
  private static final Pattern REGEX_EMBARRASED = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?\\/)(?=$|\\s|\\))");
  private static final Pattern REGEX_HEART = Pattern.compile("(^|\\s|\\()(<3)(?=$|\\s|\\))");
  private static final Pattern REGEX_LAUGHING = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?(?:'|’)D)(?=$|\\s|\\))");
  private static final Pattern REGEX_SAD = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?(?:\\(|\\|))(?=$|\\s|\\))");
  private static final Pattern REGEX_SICK = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?S)(?=$|\\s|\\))");

  /**
   * ":'D" does not match here because the apostrophe sits between the colon and the D; LAUGHING
   * takes that form.
   */
  private static final Pattern REGEX_BIG_SMILE = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?D)(?=$|\\s|\\))");
  private static final Pattern REGEX_SMALL_SMILE = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?\\))(?=$|\\s|\\))");

  private static final Pattern REGEX_SURPRISED = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?o)(?=$|\\s|\\))");
  private static final Pattern REGEX_THUMBS_UP = Pattern.compile("(^|\\s|\\()(\\[\\+1\\])(?=$|\\s|\\))");
  private static final Pattern REGEX_TONGUE = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?P)(?=$|\\s|\\))");
  private static final Pattern REGEX_WINKING = Pattern.compile("(^|\\s|\\()(;(?:-)?\\))(?=$|\\s|\\))");

  private final String key;

  Smiley(@NonNull String type) {
    key = type;
  }

  /**
   * Resolves the drawable named crisp_smiley_ plus the key; getDrawable treats a result of 0 as
   * not found.
   */
  public final int getDrawableResId(@NonNull Context context) {
    return DimensionUtils.getDrawableResourceId(context, "crisp_smiley_" + key);
  }

  @Nullable
  private Bitmap getDrawable(@NonNull Context context, @NonNull SmileySize size) {
    int resId = getDrawableResId(context);
    if (resId == 0) {
      return null;
    }
    // The decoded image is scaled to a square of the converted pixel size, with filtering off.
    int dimen = DimensionUtils.dpToPx(context, size.size);
    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
    if (bitmap != null) {
      return Bitmap.createScaledBitmap(bitmap, dimen, dimen, false);
    }
    return null;
  }

  @NonNull
  public final String toText() {
    // Gives one canonical text per smiley, without the optional "-" nose or "=" eyes that the
    // regexes also accept; NONE falls through to the empty string.
    switch (this) {
      case ANGRY:
        return ":@";
      case BLUSHING:
          return ":$";
      case CONFUSED:
        return "x)";
      case COOL:
        return "8)";
      case CRYING:
        return ":'(";
      case EMBARRASED:
        return ":/";
      case HEART:
        return "<3";
      case LAUGHING:
        return ":'D";
      case SAD:
        return ":(";
      case SICK:
        return ":S";

      case BIG_SMILE:
        return ":D";
      case SMALL_SMILE:
        return ":)";

      case SURPRISED:
        return ":o";
      case THUMBS_UP:
        return "[+1]";
      case TONGUE:
        return ":P";
      case WINKING:
        return ";)";

      default:
        return "";
    }
  }

  @Nullable
  private Pattern getRegex() {
    switch (this) {
      case ANGRY:
        return REGEX_ANGRY;
      case BLUSHING:
          return REGEX_BLUSHING;
      case CONFUSED:
        return REGEX_CONFUSED;
      case COOL:
        return REGEX_COOL;
      case CRYING:
        return REGEX_CRYING;
      case EMBARRASED:
        return REGEX_EMBARRASED;
      case HEART:
        return REGEX_HEART;
      case LAUGHING:
        return REGEX_LAUGHING;
      case SAD:
        return REGEX_SAD;
      case SICK:
        return REGEX_SICK;

      case BIG_SMILE:
        return REGEX_BIG_SMILE;
      case SMALL_SMILE:
        return REGEX_SMALL_SMILE;

      case SURPRISED:
        return REGEX_SURPRISED;
      case THUMBS_UP:
        return REGEX_THUMBS_UP;
      case TONGUE:
        return REGEX_TONGUE;
      case WINKING:
        return REGEX_WINKING;

      default:
        return null;
    }
  }

  @NonNull
  public static List<Smiley> getList() {
    // Sets which smileys getSmileySpans scans and in what order, so spans are collected in this
    // order. NONE is left out, which keeps getRegex from returning null there.
    return Arrays.asList(
        SMALL_SMILE,
        BIG_SMILE,
        BLUSHING,
        CONFUSED,
        COOL,
        CRYING,
        EMBARRASED,
        HEART,
        LAUGHING,
        SAD,
        ANGRY,
        SICK,
        THUMBS_UP,
        SURPRISED,
        TONGUE,
        WINKING
    );
  }

  @NonNull
  public static SpannableStringBuilder getSmiledString(@NonNull Context context, @NonNull String input) {
    SpannableStringBuilder ssb = new SpannableStringBuilder(input);
    // The full input length lets getSmileySpans draw a smiley that is the whole text at LARGE
    // size.
    int maxLength = input.length();

    List<SmileySpan> spans = getSmileySpans(context, input, maxLength);
    for (SmileySpan span : spans) {
      //noinspection ConstantConditions
      ssb.setSpan(
          /* what = */ span.getSpan(),
          /* start = */ span.getStart(),
          /* end = */ span.getEnd(),
          /* flags = */ span.getFlags()
      );
    }
    return ssb;
  }

  @NonNull
  public static List<SmileySpan> getSmileySpans(@NonNull Context context, @NonNull String input, final int maxLength) {
    List<SmileySpan> spans = new ArrayList<>();

    for (Smiley smiley : getList()) {
      // Every entry in getList has a pattern, so getRegex is never null here.
      Pattern pattern = smiley.getRegex();
      //noinspection ConstantConditions
      Matcher matcher = pattern.matcher(input);

      // The bitmap is loaded once per smiley and reused for all its matches
      Bitmap icon = null;
      while (matcher.find()) {
        String match = matcher.group();
        int matchLength = match.length();

        // Group 2 leaves out the leading space or parenthesis: in "hi :)" the span covers 3 to 5,
        // not 2 to 5.
        int start = matcher.start(2);
        int end = matcher.end(2);

        // The size is fixed by the first match of each smiley. A match equals maxLength only when
        // the text is that smiley alone: ":)" (2 of 2) is LARGE, while "hi :)" matches " :)"
        // (3 of 5) and stays SMALL.
        if (icon == null) {
          icon = smiley.getDrawable(context, (matchLength == maxLength) ? SmileySize.LARGE : SmileySize.SMALL);
        }
        // If the resource is missing or decoding fails, icon stays null, so each later match
        // retries the load and gets no span.
        if (icon == null) {
          continue;
        }

        // Each match gets its own span, because setting one span object again would move it rather
        // than add a second; the spans share the bitmap.
        ImageSpan span = new ImageSpan(context, icon, ALIGN);
        spans.add(new SmileySpan(span, start, end));
      }
    }
    return spans;
  }
}
