/*
 * Markwon span factory that returns a new UnderlineSpan on each call, without looking at the
 * configuration or render props.
 */
package im.crisp.client.internal.markdown4;

import android.text.style.UnderlineSpan;

import androidx.annotation.NonNull;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;

final class UnderlineSpanFactory implements SpanFactory {
  @Override
  public Object getSpans(@NonNull MarkwonConfiguration configuration, @NonNull RenderProps props) {
    return new UnderlineSpan();
  }
}
