/*
 * Builds a collapsible card for one recall: a gray frame around a white panel with a vehicle
 * title, a VIN subtitle, an arrow, a recall-type row and a details list that slides open beneath
 * them. The constructor loads colors and sizes first, then adds children in a fixed order, so
 * later views draw over earlier ones and the header and type row hide the details while collapsed.
 * One float, progress from 0 to 100, drives the whole state: a tap animates it, and applyProgress
 * turns it into alpha, translations, arrow rotation and a forced card height that onMeasure
 * reports. The expanded height is only known once the details have been laid out, so a
 * layout-change listener captures it and reapplies the current progress.
 */
package com.obdaren.mopar.ownersapp.everydaycare;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.api.RecallInfo;
import com.obdaren.vehicleinfo.ram.R;

public class RecallCardView extends FrameLayout
{

    /**
     * Duration in milliseconds shared by the expand and collapse animators.
     */
    private final int animationDuration = 400;
    private View.OnClickListener clickListener;
    private LinearLayout detailsLayout;
    private RelativeLayout typeRow;
    /**
     * Colors and pixel sizes filled by loadDimensions; every build method reads them, so
     * loadDimensions must run first.
     */
    private int stroke, grayColor, paddingH, paddingTitle, margin;
    private int rowHeight, headerHeight, labelWidth;
    private int width;
    private ImageView arrowView;
    private RecallInfo recall;
    private int typeRowHeight;
    private int typeRowTop;
    /**
     * Top of the spacer inside detailsLayout, which is how far the details are shifted up while
     * collapsed; it stays 0 until the details' layout listener runs.
     */
    private int detailsTop;
    /**
     * Content height while collapsed (header plus type row), set in loadDimensions.
     */
    private int collapsedOffset;
    /**
     * Content height while fully expanded (header plus the laid-out details); 0 until the details'
     * layout listener runs.
     */
    private int targetHeight;
    /**
     * True from an animation's start to its end; expand and collapse do nothing while it is set,
     * so taps during an animation are ignored.
     */
    private boolean animating;
    private Context context;
    /**
     * 0 means collapsed and 100 means expanded; animators write the values in between.
     */
    private float progress;
    /**
     * Changes only when an animation ends, so it still shows the old state while the card is
     * moving.
     */
    boolean expanded;
    private RelativeLayout contentLayout;
    public boolean editable;

	public RecallCardView(Context context, RecallInfo recall, boolean expanded, boolean editable)
    {
        super(context);

        // Chooses the direction from the settled state: a tap on an expanded card collapses it,
        // otherwise it expands.
        clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (RecallCardView.this.expanded)
                {
                    collapse();
                } else
                {
                    expand();
                }
            }
        };

        this.context = context;
        this.recall = recall;
        this.expanded = expanded;
        this.editable = editable;

        // Starting at 100 makes the first applyProgress draw the card open, and expanded being
        // true makes the first tap collapse it.
        if (expanded)
        {
            progress = 100;
        }

        // Applied before any child is built, because the title and arrow read
        // MoparApp.brandMainColor.
        MoparApp.applyBrandColors(context, MoparApp.getBrandId(recall.plant));
        loadDimensions();

        // The card width leaves a margin on both sides; the white content below is narrower by one
        // stroke on each side.
        width = MoparApp.appBrandIdA - margin * 2;

        // The gray background, together with the stroke padding on all four sides, shows as a gray
        // border around the white content.
        setBackgroundColor(grayColor);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(margin, 0, margin, margin);
        setLayoutParams(cardParams);
        setPadding(stroke, stroke, stroke, stroke);
        requestLayout();

        contentLayout = new RelativeLayout(context);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(width - stroke * 2, LayoutParams.WRAP_CONTENT));
        contentLayout.setBackgroundColor(Color.WHITE);

        // The details are added first so that the header, title, arrow and type row added after
        // them draw on top.
        buildDetails();

        // A white block over the top headerHeight of the panel; while collapsed, the part of the
        // details shifted up under it stays covered.
        View headerView = new View(context);
        headerView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
        headerView.setBackgroundColor(Color.WHITE);
        contentLayout.addView(headerView);

        buildTitle();
        buildArrow();

        // Added last, so the type row draws over the details at every progress value.
        buildTypeRow();

        // The whole white panel is the tap target for expanding and collapsing.
        contentLayout.setOnClickListener(clickListener);
        addView(contentLayout);
    }

    /**
     * Fills a vertical list: status, a spacer for the type row, four label/value rows with
     * dividers, then the description and safety texts. It sits headerHeight below the top of the
     * panel.
     */
    private void buildDetails()
    {
        detailsLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams detailsParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        detailsParams.setMargins(0, headerHeight, 0, 0);
        detailsLayout.setLayoutParams(detailsParams);
        detailsLayout.setOrientation(LinearLayout.VERTICAL);

        detailsLayout.addView(createLabelView(getResources().getString(R.string.Everyday_Care_Recalls_VIN_Recall_Status), LayoutParams.WRAP_CONTENT, 0));

        // A null value skips only its text view; the label above it still shows.
        if (recall.vinRecallStatus != null)
        {
            detailsLayout.addView(createValueView(recall.vinRecallStatus, false, paddingH, 0, paddingH));
        }

        // Reserves a gap as tall as the type row (rowHeight plus two strokes); the floating
        // typeRow is translated onto this gap when the card is expanded.
        View typeSpacer = new View(context);
        typeSpacer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight + stroke * 2));
        detailsLayout.addView(typeSpacer);

        detailsLayout.addView(createRow(getResources().getString(R.string.Everyday_Care_Recalls_Last_Recall_Update), recall.lastRecallUpdate));
        detailsLayout.addView(getDividerView());
        detailsLayout.addView(createRow(getResources().getString(R.string.Everyday_Care_Recalls_Recall_Issue_Date), recall.recallIssueDate));
        detailsLayout.addView(getDividerView());
        detailsLayout.addView(createRow(getResources().getString(R.string.Everyday_Care_Recalls_Chrysler_Recall_No), recall.chryslerRecallNumber));
        detailsLayout.addView(getDividerView());
        detailsLayout.addView(createRow(getResources().getString(R.string.Everyday_Care_Recalls_NHTSA_Recall_No), recall.nhtsaRecallNumber));
        detailsLayout.addView(getDividerView());

        detailsLayout.addView(createLabelView(getResources().getString(R.string.Everyday_Care_Recalls_Description), LayoutParams.WRAP_CONTENT, paddingH));

        if (recall.safetyRepairDescription != null)
        {
            detailsLayout.addView(createValueView(recall.safetyRepairDescription, false, paddingH, 0, paddingH));
        }

        detailsLayout.addView(createLabelView(getResources().getString(R.string.Everyday_Care_Recalls_Safety), LayoutParams.WRAP_CONTENT, 0));

        if (recall.safetyDefectDescription != null)
        {
            detailsLayout.addView(createValueView(recall.safetyDefectDescription, false, paddingH, 0, paddingH));
        }

        // Runs after detailsLayout is laid out, when its real height and the spacer's position are
        // first known.
        detailsLayout.addOnLayoutChangeListener(new OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // The expanded height is the header plus the full natural height of the details.
                targetHeight = headerHeight + detailsLayout.getHeight();
                // The distance from the list top to the spacer, used by applyProgress both to
                // slide the details and to place the type row.
                detailsTop = typeSpacer.getTop();
                // Reapplies the current progress so the forced height and offsets use the new
                // sizes; before this, measuredHeight is still -1.
                applyProgress();
                detailsLayout.removeOnLayoutChangeListener(null);
            }
        });
        // A hardware layer lets the per-frame alpha and translation changes be composited without
        // redrawing the list's children.
        detailsLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        contentLayout.addView(detailsLayout);
    }

    /**
     * One fixed-height horizontal row: a label of fixed width and, if the value is not null, a
     * one-line value after it.
     */
    private LinearLayout createRow(String label, String value)
    {
        LinearLayout row = new LinearLayout(context);
        RelativeLayout.LayoutParams rowLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, rowHeight);
        rowLayoutParams.setMargins(0, 0, 0, 0);
        row.setLayoutParams(rowLayoutParams);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setOrientation(LinearLayout.HORIZONTAL);

        // The fixed labelWidth makes every value in these rows start at the same x position.
        row.addView(createLabelView(label, labelWidth, 0));
        if (value != null)
        {
            row.addView(createValueView(value, true, 0, 0, 0));
        }

        return row;
    }

    /**
     * Gray 14dp value text; its right padding is always paddingH, whatever the other padding
     * arguments are.
     */
    private TextView createValueView(String value, boolean fitInside, int paddingLeft, int paddingTop, int paddingBottom)
    {
        TextView valueView = new TextView(context);
        valueView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        valueView.setPadding(paddingLeft, paddingTop, paddingH, paddingBottom);
        valueView.setTypeface(MoparApp.robotoRegular);
        valueView.setTextColor(grayColor);
        valueView.setText(value);
        // Only values inside fixed-height rows are held to one line; the status and description
        // values can wrap over several lines.
        if (fitInside)
        {
            valueView.setLines(1);
        }
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        valueView.setEllipsize(TextUtils.TruncateAt.END);

        return valueView;
    }

    /**
     * The labelWidth parameter hides the field of the same name; callers pass WRAP_CONTENT for
     * section headings and the field for row labels.
     */
    private TextView createLabelView(String label, int labelWidth, int paddingTop)
    {
        TextView labelView = new TextView(context);
        labelView.setLayoutParams(new LinearLayout.LayoutParams(labelWidth, LayoutParams.WRAP_CONTENT));
        labelView.setPadding(paddingH, paddingTop, 0, 0);
        labelView.setTypeface(MoparApp.robotoCondensedBold);
        labelView.setTextColor(Color.BLACK);
        labelView.setText(label);
        labelView.setLines(1);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        return labelView;
    }

    protected View getDividerView()
    {
        View dividerView = new View(context);
        dividerView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, stroke));
        dividerView.setBackgroundColor(grayColor);
        return dividerView;
    }

    /**
     * Builds the row that stays visible when collapsed: gray dividers at its top and bottom edges,
     * a fixed-width label and a value filling the rest.
     */
    private void buildTypeRow()
    {
        typeRow = new RelativeLayout(context);
        LinearLayout.LayoutParams scanTypeLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, typeRowHeight);
        typeRow.setLayoutParams(scanTypeLayout);
        typeRow.setBackgroundColor(Color.WHITE);

        View topDivider = new View(context);
        topDivider.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, stroke));
        topDivider.setBackgroundColor(grayColor);
        typeRow.addView(topDivider);

        View bottomDivider = new View(context);
        RelativeLayout.LayoutParams bottomDividerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, stroke);
        bottomDividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomDivider.setLayoutParams(bottomDividerParams);
        bottomDivider.setBackgroundColor(grayColor);
        typeRow.addView(bottomDivider);

        TextView labelView = new TextView(context);
        // The label gets an id so the value view can be placed RIGHT_OF it.
        labelView.setLayoutParams(new RelativeLayout.LayoutParams(labelWidth, LayoutParams.MATCH_PARENT));
        labelView.setGravity(Gravity.CENTER_VERTICAL);
        labelView.setPadding(paddingH, 0, 0, 0);
        labelView.setTypeface(MoparApp.robotoCondensedBold);
        labelView.setTextColor(Color.BLACK);
        labelView.setText(context.getResources().getString(R.string.Everyday_Care_Recalls_Recall_Type));
        labelView.setLines(1);
        labelView.setId(R.id.recalls_type_label);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        typeRow.addView(labelView);

        TextView valueView = new TextView(context);
        RelativeLayout.LayoutParams valueLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        valueLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        valueLayout.addRule(RelativeLayout.RIGHT_OF, labelView.getId());
        valueView.setLayoutParams(valueLayout);
        valueView.setGravity(Gravity.CENTER_VERTICAL);
        valueView.setPadding(0, 0, paddingH, 0);
        valueView.setTypeface(MoparApp.robotoRegular);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        valueView.setTextColor(grayColor);

        // A null recall type leaves the value blank.
        if (recall.recallType != null)
        {
            valueView.setText(recall.recallType);
        }

        valueView.setLines(1);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        typeRow.addView(valueView);

        typeRow.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        contentLayout.addView(typeRow);
    }

    /**
     * Example: with headerHeight 60, rowHeight 40 and stroke 2, typeRowHeight is 44,
     * collapsedOffset is 104 and typeRowTop is 62.
     */
    private void loadDimensions()
    {
        grayColor = context.getResources().getColor(R.color.mopar_gray_2);
        margin = context.getResources().getDimensionPixelSize(R.dimen.recalls_margin);
        paddingH = context.getResources().getDimensionPixelSize(R.dimen.recalls_padding_h);
        paddingTitle = context.getResources().getDimensionPixelSize(R.dimen.recalls_padding_title);
        stroke = context.getResources().getDimensionPixelSize(R.dimen.recalls_stroke);
        rowHeight = context.getResources().getDimensionPixelSize(R.dimen.recalls_fixed_row);
        headerHeight = context.getResources().getDimensionPixelSize(R.dimen.recalls_header);
        labelWidth = context.getResources().getDimensionPixelSize(R.dimen.recalls_label_width);
        typeRowHeight = rowHeight + stroke * 2;
        collapsedOffset = headerHeight + typeRowHeight;
        typeRowTop = headerHeight + stroke;
    }

    /**
     * Adds the brand-colored title, built from year, color and make, and the VIN subtitle placed
     * under it.
     */
    private void buildTitle()
    {
        TextView title = new TextView(context);
        title.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        title.setTypeface(MoparApp.robotoCondensedBold);
        title.setPadding(paddingH, paddingTitle, 0, 0);
        title.setText(recall.year + " " + recall.color + " " + recall.make);
        title.setLines(1);
        title.setTextColor(MoparApp.brandMainColor);
        title.setId(R.id.recalls_veh_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        title.setEllipsize(TextUtils.TruncateAt.END);
        contentLayout.addView(title);

        TextView subtitle = new TextView(context);
        RelativeLayout.LayoutParams subtitleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // BELOW depends on the id set on the title above.
        subtitleParams.addRule(RelativeLayout.BELOW, title.getId());
        subtitle.setLayoutParams(subtitleParams);
        subtitle.setTypeface(MoparApp.robotoRegular);
        subtitle.setPadding(paddingH, 0, 0, 0);
        subtitle.setTextColor(grayColor);
        subtitle.setText(recall.vin);
        subtitle.setLines(1);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        contentLayout.addView(subtitle);
    }

    /**
     * Adds the arrow at the top right, tinted with the brand color; applyProgress flips it as the
     * card opens.
     */
    private void buildArrow()
    {
        arrowView = new ImageView(context);

        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int paddingArrowTop = context.getResources().getDimensionPixelSize(R.dimen.recalls_padding_arrow_top);

        arrowView.setLayoutParams(arrowParams);
        arrowView.setImageResource(R.drawable.arrow15);
        arrowView.setPadding(paddingH, paddingArrowTop, paddingH, paddingArrowTop);
        arrowView.setColorFilter(MoparApp.brandMainColor);

        contentLayout.addView(arrowView);
    }

    /**
     * Starts a 0 to 100 animation unless one is already running or the card is already open.
     */
    private void expand()
    {
        if (!animating && !expanded)
        {
            // Called with this fixed string each time an expansion starts.
            MoparApp.getInstance().subscribePushChannel("User_Navigated_Expand");

            ValueAnimator va = ValueAnimator.ofFloat(0, 100);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    progress = (float) animation.getAnimatedValue();
                    applyProgress();
                }
            });
            va.setDuration(animationDuration);
            va.start();
            // The end listener is attached after start; the animation finishes on a later frame,
            // so its end callback still fires.
            this.animating = true;
            va.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation) { }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // Only at the end does the card count as expanded and accept taps again.
                    RecallCardView.this.animating = false;
                    RecallCardView.this.expanded = true;
                }

                @Override
                public void onAnimationCancel(Animator animation) { }

                @Override
                public void onAnimationRepeat(Animator animation) { }
            });
        }
    }

    /**
     * Mirror of expand: animates progress from 100 back to 0, then marks the card collapsed.
     */
    private void collapse()
    {
        if (!animating && expanded)
        {
            ValueAnimator va = ValueAnimator.ofFloat(100, 0);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    progress = (float) animation.getAnimatedValue();
                    applyProgress();
                }
            });
            va.setDuration(animationDuration);
            va.start();
            this.animating = true;
            va.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation) { }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    RecallCardView.this.animating = false;
                    RecallCardView.this.expanded = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) { }

                @Override
                public void onAnimationRepeat(Animator animation) { }
            });
        }
    }

    // Maps progress (0 = collapsed, 100 = expanded) onto alpha, card height, translations and arrow rotation
    private void applyProgress()
    {
        // The details fade from fully transparent when collapsed to fully opaque when expanded.
        detailsLayout.setAlpha(progress / 100f);
        // Interpolates the card height: with collapsedOffset 104, targetHeight 400 and progress
        // 50, this gives 104 + round(2.96 * 50) = 252.
        measuredHeight = collapsedOffset + Math.round(((targetHeight - collapsedOffset) / 100f) * progress);
        // The type row moves from just below the header (typeRowTop) down by detailsTop, which
        // puts it over the spacer at full progress.
        typeRow.setTranslationY(typeRowTop + Math.round((detailsTop / 100f) * progress));
        int detailsOffset = Math.round((detailsTop / 100f) * progress);
        // The details start shifted up by detailsTop, so the spacer sits right under the header,
        // and they end at offset 0; with detailsTop 80 and progress 50 this gives -40.
        detailsLayout.setTranslationY(detailsOffset - detailsTop);
        // Rotates the arrow around its horizontal axis from 0 to 180 degrees; at progress 50 it is
        // edge-on at 90.
        arrowView.setRotationX(Math.round(progress * 1.8f));
        // Needed so that onMeasure runs again and reports the new measuredHeight.
        requestLayout();
    }

    // -1 until the first layout pass; afterwards the animated height
    private int measuredHeight = -1;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The first pass uses normal measuring, which gives the details their natural height for
        // the layout listener to read.
        if (measuredHeight == -1)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
        {
            // Afterwards the card takes the card width and the animated height whatever the
            // parent's specs, and the children are not measured again here.
            setMeasuredDimension(width, measuredHeight);
        }
    }
}
