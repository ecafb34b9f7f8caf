/*
 * Describes a picker message: a question with an id, a text, a list of choices and a required
 * flag. PickerContent and each Choice are both built through a Builder. The Builder takes the
 * mandatory values in its constructor and the optional ones through setters that return the
 * builder, and build() copies its fields into an immutable object. A Choice may carry an Action,
 * which pairs a target with one of two kinds.
 */
package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * A picker message content: a question with selectable choices.
 */
public final class PickerContent extends Content {

    private final String id;
    private final String text;
    private final List<Choice> choices;
    /**
     * False unless the builder's setRequired set it to true.
     */
    private final boolean required;

    private PickerContent(Builder builder) {
        this.id = builder.id;
        this.text = builder.text;
        // The builder's choice list itself is kept, not copied, so changing that list after build
        // also changes this picker.
        this.choices = builder.choices;
        this.required = builder.required;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getText() {
        return text;
    }

    @NonNull
    public List<Choice> getChoices() {
        return choices;
    }

    public boolean isRequired() {
        return required;
    }

    @NonNull
    @Override
    public String toString() {
        return "PickerContent{id=" + id + ", text=" + text + ", choices=" + choices + ", required=" + required + "}";
    }

    public static final class Builder {
        private final String id;
        private final String text;
        private final List<Choice> choices;
        private boolean required;

        /**
         * The three required values are stored without checks. build may be called more than once,
         * and every picker made by one builder shares its choice list.
         */
        public Builder(@NonNull String id, @NonNull String text, @NonNull List<Choice> choices) {
            this.id = id;
            this.text = text;
            this.choices = choices;
        }

        /**
         * Returns this builder so calls can chain, e.g. new Builder(id, text,
         * choices).setRequired(true).build().
         */
        public Builder setRequired(boolean required) {
            this.required = required;
            return this;
        }

        public PickerContent build() {
            return new PickerContent(this);
        }
    }

    public static final class Choice {
        private final String value;
        private final String label;
        private final String icon;
        private final Action action;
        private final boolean selected;

        private Choice(Builder builder) {
            this.value = builder.value;
            this.label = builder.label;
            this.icon = builder.icon;
            this.action = builder.action;
            this.selected = builder.selected;
        }

        @NonNull
        public String getValue() {
            return value;
        }

        @NonNull
        public String getLabel() {
            return label;
        }

        @Nullable
        public String getIcon() {
            return icon;
        }

        @Nullable
        public Action getAction() {
            return action;
        }

        public boolean isSelected() {
            return selected;
        }

        @NonNull
        @Override
        public String toString() {
            // Prints the value, label and selected flag only; the icon and action are left out.
            return "Choice{value=" + value + ", label=" + label + ", selected=" + selected + "}";
        }

        public static final class Builder {
            private final String value;
            private final String label;
            private String icon;
            private Action action;
            private boolean selected;

            /**
             * The icon and action start as null and selected starts as false, each until its
             * setter runs.
             */
            public Builder(@NonNull String value, @NonNull String label) {
                this.value = value;
                this.label = label;
            }

            public Builder setIcon(@Nullable String icon) {
                this.icon = icon;
                return this;
            }

            public Builder setAction(@Nullable Action action) {
                this.action = action;
                return this;
            }

            public Builder setSelected(boolean selected) {
                this.selected = selected;
                return this;
            }

            public Choice build() {
                return new Choice(this);
            }
        }

        /**
         * Pairs a required target string with one of two kinds, FRAME or LINK; both are fixed at
         * construction.
         */
        public static final class Action {
            public enum Type {
                FRAME,
                LINK
            }

            private final Type type;
            private final String target;

            public Action(@NonNull Type type, @NonNull String target) {
                this.type = type;
                this.target = target;
            }

            @NonNull
            public Type getType() {
                return type;
            }

            @NonNull
            public String getTarget() {
                return target;
            }
        }
    }
}
