// Stand-in for Android-PickerView's TimePickerView (com.bigkoo.pickerview, not served by the registries here).
// Instead of wheels it shows Android's own pickers: a DatePickerDialog when the type has year/month/day, then a
// TimePickerDialog when it has hours/minutes. Fields the type leaves out keep the value of the set date.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {
    private final Builder mBuilder;
    private final Calendar mDate = Calendar.getInstance();

    TimePickerView(Builder builder) {
        mBuilder = builder;
    }

    /** The date the pickers start at; null means now. */
    public void setDate(Calendar date) {
        mDate.setTimeInMillis(date != null ? date.getTimeInMillis() : System.currentTimeMillis());
    }

    public void show() {
        final Calendar picked = (Calendar) mDate.clone();
        boolean[] type = mBuilder.mType;
        // Android's date dialog always shows year, month and day together, so with any of the
        // three on, all three are offered and kept, unlike the library, which hides each wheel the
        // type turns off.
        if (type[0] || type[1] || type[2]) {
            DatePickerDialog dialog = new DatePickerDialog(mBuilder.mContext, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    picked.set(year, month, dayOfMonth);
                    if (mBuilder.mType[3] || mBuilder.mType[4]) {
                        showTime(picked);
                    } else {
                        select(picked);
                    }
                }
            }, picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
            decorate(dialog, dialog);
        } else {
            showTime(picked);
        }
    }

    /**
     * Seconds (type[5]) are never offered, unlike the library's seconds wheel; they keep the start
     * date's value.
     */
    private void showTime(final Calendar picked) {
        TimePickerDialog dialog = new TimePickerDialog(mBuilder.mContext, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (mBuilder.mType[3]) {
                    picked.set(Calendar.HOUR_OF_DAY, hourOfDay);
                }
                if (mBuilder.mType[4]) {
                    picked.set(Calendar.MINUTE, minute);
                }
                select(picked);
            }
        }, picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE), true);
        decorate(dialog, dialog);
    }

    private void select(Calendar picked) {
        mDate.setTimeInMillis(picked.getTimeInMillis());
        mBuilder.mListener.onTimeSelect(picked.getTime(), null);
    }

    /** Puts the builder's title and button texts and colours on the dialog, then shows it. */
    private void decorate(final AlertDialog dialog, DialogInterface.OnClickListener buttons) {
        if (mBuilder.mTitleText != null) {
            dialog.setTitle(mBuilder.mTitleText);
        }
        if (mBuilder.mSubmitText != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, mBuilder.mSubmitText, buttons);
        }
        if (mBuilder.mCancelText != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mBuilder.mCancelText, buttons);
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                if (mBuilder.mSubmitColor != 0) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(mBuilder.mSubmitColor);
                }
                if (mBuilder.mCancelColor != 0) {
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(mBuilder.mCancelColor);
                }
            }
        });
        dialog.show();
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    public static class Builder {
        private final Context mContext;
        private final OnTimeSelectListener mListener;
        // year, month, day, hours, minutes, seconds
        private boolean[] mType = {true, true, true, true, true, false};
        private String mTitleText;
        private String mSubmitText;
        private String mCancelText;
        private int mSubmitColor;
        private int mCancelColor;

        public Builder(Context context, OnTimeSelectListener listener) {
            mContext = context;
            mListener = listener;
        }

        public Builder setType(boolean[] type) {
            mType = type;
            return this;
        }

        public Builder setTitleText(String text) {
            mTitleText = text;
            return this;
        }

        public Builder setSubmitText(String text) {
            mSubmitText = text;
            return this;
        }

        public Builder setCancelText(String text) {
            mCancelText = text;
            return this;
        }

        public Builder setSubmitColor(int color) {
            mSubmitColor = color;
            return this;
        }

        public Builder setCancelColor(int color) {
            mCancelColor = color;
            return this;
        }

        // The setters below style the library's wheels; Android's pickers have no such settings.

        public Builder setTitleSize(int size) {
            return this;
        }

        public Builder setContentSize(int size) {
            return this;
        }

        public Builder isCenterLabel(boolean centerLabel) {
            return this;
        }

        public Builder setLineSpacingMultiplier(float multiplier) {
            return this;
        }

        public Builder setLabel(String year, String month, String day, String hours, String minutes, String seconds) {
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }
}
