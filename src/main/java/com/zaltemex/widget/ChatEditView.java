/*
 * Builds a chat input bar from an inflated layout: a text field, an add button and a send button
 * that swap places depending on whether the field holds any text, plus a menu panel and a second
 * clickable area. The add button hides the keyboard and toggles the menu, whose two items are
 * built once at construction and placed in the panel only by populateMenu. A send tap trims the
 * text, shows a toast if it is empty, and otherwise clears the field and passes the text to the
 * registered OnActionListener. Construction runs resource setup, view lookup and listener binding
 * in that order.
 */
package com.zaltemex.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltemex.R;
import com.zaltemex.util.AppUtils;
import com.zaltemex.util.ToastUtils;

import java.util.HashMap;

public class ChatEditView extends FrameLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * PHOTO and TEXT are raised by the menu items with no extra arguments; SEND carries the
     * trimmed message as its single argument.
     */
    public enum Action {
        PHOTO,
        TEXT,
        SEND
    }

    // 扩展菜单项目之间的间距
    private static final int smallSpacing = (int) AppUtils.dpToPx(5);
    /**
     * smallSpacing is used as a menu item's vertical padding and largeSpacing as its vertical
     * margins.
     */
    private static final int largeSpacing = (int) AppUtils.dpToPx(10);

    /**
     * args is empty for menu taps, so listeners must check its length before reading it.
     */
    public interface OnActionListener {
        void onAction(Action action, Object... args);
    }

    private Context context;
    private EditText editText;
    private ImageView addButton;
    private Button sendButton;
    private TagFlowLayout menuLayout;
    private LinearLayout artificialLayout;
    private TextView photoItem;
    private TextView textItem;
    private boolean hintVisible = false;
    // 每一个菜单项的宽度
    private int itemWidth;
    // 用于保存每一个菜单项的显示文字
    private HashMap<Action, Integer> textResIds;
    // 用于保存每一个菜单项显示的图片
    private HashMap<Action, Integer> iconResIds;

    /**
     * While this is null, every tap handled here is ignored: menu items, send, and also the dial
     * area, since onClick guards its whole switch on it.
     */
    private OnActionListener listener;

    private Animation sideTopExitAnim;
    private Animation sideTopEnterAnim;
    private Animation sideBottomEnterAnim;
    private Animation sideBottomExitAnim;

    public ChatEditView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ChatEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ChatEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    /**
     * The order matters: createMenuItem reads itemWidth and both resource maps, so initResources
     * must run before findViews, and the listeners need the views that findViews looks up.
     */
    private void init() {
        initResources();
        findViews();
        bindListeners();
    }

    private void initResources() {
        // Four items per screen width, e.g. a 1080 px wide screen gives 270 px items.
        itemWidth = AppUtils.getScreenSize(context)[0] / 4;
        textResIds = new HashMap<>();
        // Only PHOTO and TEXT have entries, so createMenuItem must not be given SEND: the null
        // lookup would fail when unboxed to an int.
        textResIds.put(Action.PHOTO, R.string.evaluate);
        textResIds.put(Action.TEXT, R.string.message);

        iconResIds = new HashMap<>();
        iconResIds.put(Action.PHOTO, R.mipmap.evaluate);
        iconResIds.put(Action.TEXT, R.mipmap.message);

        // 菜单项目进入和退出的动画效果
        sideTopExitAnim = AnimationUtils.loadAnimation(getContext(), R.anim.side_top_exit);
        sideTopEnterAnim = AnimationUtils.loadAnimation(getContext(), R.anim.side_top_enter);
        sideBottomExitAnim = AnimationUtils.loadAnimation(getContext(), R.anim.side_bottom_exit);
        sideBottomEnterAnim = AnimationUtils.loadAnimation(getContext(), R.anim.side_bottom_enter);
    }

    private void findViews() {
        // Passing this as the root attaches the layout to this FrameLayout and returns this, so
        // the lookups below search the attached children.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_chat_edit, this);
        editText = (EditText) rootView.findViewById(R.id.layout_send_msg_edit);
        addButton = (ImageView) rootView.findViewById(R.id.iv_chat_add);
        sendButton = (Button) rootView.findViewById(R.id.btn_send_msg_send);
        menuLayout = (TagFlowLayout) rootView.findViewById(R.id.fl_menu);
        artificialLayout = (LinearLayout) rootView.findViewById(R.id.ll_artificial);

        // The items are only created here; they stay off screen until populateMenu adds them to
        // menuLayout.
        photoItem = createMenuItem(Action.PHOTO);
        textItem = createMenuItem(Action.TEXT);
    }

    private void bindListeners() {
        // Both views go to this class's onClick, which tells them apart by view id.
        sendButton.setOnClickListener(this);
        artificialLayout.setOnClickListener(this);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any character counts, including spaces, so the send button can appear for blank
                // text; onClick trims and rejects it.
                if (s.length() > 0) {
                    addButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    addButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        editText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the EditText still handle the touch itself, so cursor
                // placement and the keyboard work as usual.
                editText.requestFocus();
                return false;
            }
        });

        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first so it does not cover the menu that is about to
                // appear.
                if (AppUtils.isKeyboardActive()) AppUtils.setKeyboardVisible(editText, false);
                if (menuLayout.getVisibility() == View.GONE) {
                    menuLayout.setVisibility(View.VISIBLE);
                } else {
                    hideMenu();
                }
            }
        });
    }

    private TextView createMenuItem(final Action action) {
        TextView item = new TextView(context);
        item.setTextSize(14);
        item.setPadding(0, smallSpacing, 0, smallSpacing);
        item.setGravity(Gravity.CENTER);
        item.setTextColor(context.getResources().getColor(R.color.text_content_color));
        // This resolves to FrameLayout.LayoutParams through inheritance; the width is the
        // quarter-screen itemWidth.
        LayoutParams params = new LayoutParams(itemWidth, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, largeSpacing, 0, largeSpacing);
        item.setLayoutParams(params);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is captured per item, so each item reports its own Action with no
                // extra arguments.
                if (listener != null) listener.onAction(action);
            }
        });

        Drawable icon = context.getResources().getDrawable(iconResIds.get(action));
        if (icon != null) {
            // setCompoundDrawables draws a drawable only inside bounds that are already set, so
            // the bounds are set to its minimum size here.
            icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        }
        item.setCompoundDrawables(null, icon, null, null);
        item.setText(textResIds.get(action));
        return item;
    }

    /**
     * Only hides; opening the menu is done inline in the add button's click handler.
     */
    private void hideMenu() {
        if (menuLayout.getVisibility() == View.VISIBLE) {
            menuLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The change is posted to the field's message queue, so it runs later on the UI thread; hiding
     * sets an empty hint rather than a null one.
     */
    public void setHintTextVisible(final boolean visible) {
        editText.post(new Runnable() {
            @Override
            public void run() {
                editText.setHint(visible ? context.getString(R.string.append_question) : "");
            }
        });
    }

    /**
     * Removing all views first lets this be called more than once without adding the same two
     * items twice; TEXT is placed before PHOTO.
     */
    public void populateMenu() {
        menuLayout.removeAllViews();
        menuLayout.addView(textItem);
        menuLayout.addView(photoItem);
    }

    /**
     * This reads the current hint, so right after setHintTextVisible it still returns the old
     * state until the posted change has run.
     */
    public boolean getHintTextVisible() {
        return !TextUtils.isEmpty(editText.getHint());
    }

    public void setListener(OnActionListener listener) {
        this.listener = listener;
    }

    /**
     * The cursor is moved to the end of the new text; text must not be null, since its length is
     * read.
     */
    public void setText(String text) {
        editText.setText(text);
        // E.g. setText("hello") puts the cursor at position 5.
        editText.setSelection(text.length());
    }

    public String getText() {
        return editText.getText().toString();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            switch (v.getId()) {
                case R.id.btn_send_msg_send :
                    // E.g. "  hi " becomes "hi"; "   " becomes empty, shows the toast, and leaves
                    // the field as it was.
                    String content = editText.getText().toString().trim();
                    if (TextUtils.isEmpty(content)) {
                        ToastUtils.showToast(getContext().getString(R.string.null_contant));
                    } else {
                        // Clearing the field runs the TextWatcher, which brings back the add
                        // button before the listener gets the message.
                        editText.setText("");
                        listener.onAction(Action.SEND, content);
                    }
                    break;
                case R.id.ll_artificial :
                    // Opens the dialer with the number filled in rather than placing the call, so
                    // no call permission is used.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:5550100"));
                    context.startActivity(intent);
                    break;
            }
        }
    }

    /**
     * A checked state hides the text field and an unchecked one shows and focuses it; either way
     * the keyboard is dismissed if it is open.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            editText.setVisibility(View.GONE);
        } else {
            editText.setVisibility(View.VISIBLE);
            editText.requestFocus();
        }
        if (AppUtils.isKeyboardActive()) AppUtils.setKeyboardVisible(editText, false);
    }
}
