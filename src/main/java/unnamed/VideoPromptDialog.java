/*
 * Builds a modal prompt dialog entirely in code, with no layout resources. The constructor does
 * all the work in order: it stores the context, reads the screen sides from ScreenMetrics, fills
 * the window with a radial-gradient layout, and centres a rounded panel sized by orientation. The
 * panel holds a message picked by type and one or two gradient buttons, all wired to the one
 * caller listener. Buttons get fixed ids (1003 confirm, 1004 exit, 1005 or 1006 continue), so that
 * shared listener can tell them apart by id. Any exception in the constructor is swallowed,
 * leaving only the views added before it.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class VideoPromptDialog extends Dialog {

	/**
	 * A translucent theme with no title bar, so the semi-transparent centre of the background
	 * gradient lets the screen behind show through.
	 */
	private static int themeResId = android.R.style.Theme_Translucent_NoTitleBar;

	/**
	 * Must be assigned before any dpToPx call, because dpToPx reads its resources; the constructor
	 * sets it on its first line.
	 */
	private Context context;

	/**
	 * 主面板
	 */
	private RelativeLayout panelLayout;

	/**
	 * 主面板圆角配置
	 */
	private static float[] panelCornerRadii = new float[] { 15, 15, 15, 15, 15, 15, 15, 15 };

	/**
	 * 按钮圆角配置
	 */
	private static float[] buttonCornerRadii = new float[] { 10, 10, 10, 10, 10, 10, 10, 10 };

	/**
	 * 确定按钮渐变色
	 */
	private static int[] confirmGradientColors = new int[] { Color.parseColor("#E02926"), Color.parseColor("#C81C1F") };

	/**
	 * 取消按钮渐变色
	 */
	private static int[] cancelGradientColors = new int[] { Color.parseColor("#DBDBEA"), Color.parseColor("#B9B9C8") };

	/**
	 * 背景渐变色
	 */
	private final int[] backgroundGradientColors = new int[] { Color.parseColor("#88000000"), Color.BLACK };

	/**
	 * 提示文字及退出按钮的文字颜色
	 */
	private final int textColor = Color.parseColor("#646472");

	/**
	 * Every button gets this same listener, and nothing here dismisses the dialog, so the listener
	 * has to call dismiss itself; if it is null the buttons do nothing.
	 */
	private android.view.View.OnClickListener clickListener;

	private String message = "";

	/**
	 * 应用主面板背景
	 */
	private void applyPanelBackground() {
		// The layers stack with nested padding: the shadow's 2dp bottom padding lifts the upper
		// layers and leaves a dark strip below the panel. The white layer's 1dp padding then
		// insets the top fill, leaving a 1dp white rim.
		try {
			int outerBorder = dpToPx(1f);

			// Below this API level no panel background is set, so the panel stays transparent over
			// the gradient.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				ShapeDrawable shadowDrawable;
				ShapeDrawable outerBorderDrawable;
				ShapeDrawable contentDrawable;

				outerBorderDrawable = new ShapeDrawable(new RoundRectShape(panelCornerRadii, null, null));
				outerBorderDrawable.getPaint().setColor(Color.parseColor("#ECECFB"));

				contentDrawable = new ShapeDrawable(new RoundRectShape(panelCornerRadii, null, null));
				contentDrawable.getPaint().setColor(Color.parseColor("#FFFFFF"));
				contentDrawable.setPadding(outerBorder, outerBorder, outerBorder, outerBorder);

				shadowDrawable = new ShapeDrawable(new RoundRectShape(panelCornerRadii, null, null));
				shadowDrawable.getPaint().setColor(Color.parseColor("#60000000"));
				shadowDrawable.setPadding(0, 0, 0, dpToPx(2f));

				// Place the layers from bottom to top
				Drawable[] layers = { shadowDrawable, contentDrawable, outerBorderDrawable };
				LayerDrawable dialogDrawable = new LayerDrawable(layers);
				// The constructor calls this only after panelLayout is created; an earlier call
				// would set nothing.
				if (panelLayout != null) {
					try {
						panelLayout.setBackgroundDrawable(dialogDrawable);
					} catch (Throwable e) {
						panelLayout.setBackgroundDrawable(dialogDrawable);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * @param type
	 *            1=退出，2=无网络，3=WIFI提示, 4=当天已播完, 5=暂时无可播放视频, 6=加载错误, 7=安装包下载错误
	 */
	public VideoPromptDialog(Context context, int type, String param, android.view.View.OnClickListener listener) {
		super(context, themeResId);
		try {
			this.context = context;
			// 默认事件
			this.clickListener = listener;
			// 默认文字提示信息
			message = param;
			// 屏幕宽度
			int screenShortSide = 0;
			// 屏幕高度
			int screenLongSide = 0;

			ScreenMetrics metrics = ScreenMetrics.create(this.context);
			try {
				screenShortSide = metrics.shortSide;
				screenLongSide = metrics.longSide;
			} catch (Throwable e) {
				e.printStackTrace();
			}

			// create the top-level relative layout that contains the panel
			RelativeLayout backgroundLayout = new RelativeLayout(VideoPromptDialog.this.context);

			/* create background: */
			boolean landscape = false;

			// The panel width check below tests for portrait instead, so an undefined orientation
			// counts as portrait here but as landscape there.
			if (VideoPromptDialog.this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				landscape = true;
			}

			ShapeDrawable backgroundShapeDrawable = new ShapeDrawable();

			RadialGradient backgroundRadius;
			// Centred on the screen, with x along the long side in landscape. Both colour stops at
			// 0.5 give a hard edge: with a short side of 1080 the radius is 1080*7/8 = 945, so a
			// translucent disc of radius about 472px sits inside solid black. A short side of 0
			// gives radius 0, which RadialGradient rejects, and the outer catch then leaves the
			// dialog empty.
			if (landscape)
				backgroundRadius = new RadialGradient(screenLongSide / 2, screenShortSide / 2,
						screenShortSide * 7 / 8, backgroundGradientColors, new float[] { 0.5f, 0.5f },
						Shader.TileMode.CLAMP);
			else
				backgroundRadius = new RadialGradient(screenShortSide / 2, screenLongSide / 2,
						screenShortSide * 7 / 8, backgroundGradientColors, new float[] { 0.5f, 0.5f },
						Shader.TileMode.CLAMP);

			backgroundShapeDrawable.getPaint().setShader(backgroundRadius);
			try {
				backgroundLayout.setBackgroundDrawable(backgroundShapeDrawable);
			} catch (Exception e) {
				backgroundLayout.setBackgroundDrawable(backgroundShapeDrawable);
			}
			RelativeLayout.LayoutParams backgroundLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

			// The content view is set before the panel exists; later views are added to the same
			// backgroundLayout object, so they still appear.
			setContentView(backgroundLayout, backgroundLayoutParams);

			// Portrait uses 80% of the short side, otherwise 50% of the long side
			int panelWidth;
			// Example: portrait with a short side of 1080 gives 864px; landscape with a long side
			// of 1920 gives 960px.
			if (VideoPromptDialog.this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				panelWidth = (int) (screenShortSide * 0.80);
			} else {
				panelWidth = (int) (screenLongSide * 0.50);
			}

			// We are now ready to create the panelLayout
			panelLayout = new RelativeLayout(VideoPromptDialog.this.context);
			RelativeLayout.LayoutParams panelLayoutParams = new RelativeLayout.LayoutParams(panelWidth,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Centres the panel both ways in the full-screen layout; its height follows the text
			// and buttons.
			panelLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			/* 应用背景 */
			applyPanelBackground();
			backgroundLayout.addView(panelLayout, panelLayoutParams);

			/* 提示文字 */
			TextView nothingTextView = new TextView(VideoPromptDialog.this.context);
			// The button row is placed BELOW id 1007, so this id and that rule must change
			// together.
			nothingTextView.setId(1007);
			nothingTextView.setTextSize(18);
			nothingTextView.setTextColor(textColor);
			nothingTextView.setEms(11);
			nothingTextView.setLineSpacing(0, 1.5f);
			// A type outside 1 to 7 matches no case, so the text stays empty, and neither button
			// branch below runs either.
			switch (type) {
			case 3:
				nothingTextView.setText("当前网络在非WiFi状态下，播放有流量损耗");
				break;
			case 2:
				nothingTextView.setText("您当前无可用网络！\n不能正常播放！");
				break;
			case 4:
				nothingTextView.setText("今天已无可播放视频！\n请明天再试。");
				break;
			case 5:
				nothingTextView.setText("暂时无可播放视频！\n请稍后再试。");
				break;
			case 6:
				nothingTextView.setText("加载视频错误！\n请稍后再试。");
				break;
			case 1:
				// Only type 1 uses the caller's text, so a null param turns into an empty prefix
				// here instead of the word "null".
				if(message == null) message = "";
				nothingTextView.setText(message + " \n确定要退出吗？");
				break;
			case 7:
				nothingTextView.setText("安装包下载有误\n");
				break;
			}
			nothingTextView.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams nothingTextParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			nothingTextParam.topMargin = dpToPx(50F);
			nothingTextParam.leftMargin = dpToPx(20F);
			nothingTextParam.rightMargin = dpToPx(20F);
			panelLayout.addView(nothingTextView, nothingTextParam);

			// 按钮横向区域的边距
			int buttonLayoutMargin = dpToPx(4);

			// 横向按钮区域
			LinearLayout buttonAreaHorizontal;
			buttonAreaHorizontal = new LinearLayout(VideoPromptDialog.this.context);
			buttonAreaHorizontal.setId(3);
			buttonAreaHorizontal.setPadding(buttonLayoutMargin, buttonLayoutMargin, buttonLayoutMargin,
					buttonLayoutMargin);

			// Types 1 and 3 get two buttons; the grey exit button is on the left because it is
			// added first.
			if (type == 1 || type == 3) {// '退出'和'继续'按钮
				primaryButton = new Button(VideoPromptDialog.this.context, null, android.R.attr.buttonStyleInset);
				primaryButton.setId(1004);
				primaryButton.setTextSize(16);
				primaryButton.setText("退出");
				primaryButton.setTextColor(textColor);
				styleButton(primaryButton, cancelGradientColors);
				if (clickListener != null) {
					primaryButton.setOnClickListener(clickListener);
				}

				Button continueButton = new Button(VideoPromptDialog.this.context, null, android.R.attr.buttonStyleInset);
				if (type == 1) {
					// The continue button's id tells the listener whether it came from the exit
					// prompt (1005) or the non-WiFi warning (1006).
					continueButton.setId(1005);
				} else {
					continueButton.setId(1006);
				}
				continueButton.setText("继续");
				continueButton.setTextSize(16);
				continueButton.setTextColor(Color.WHITE);
				styleButton(continueButton, confirmGradientColors);
				if (clickListener != null) {
					continueButton.setOnClickListener(clickListener);
				}

				// 按钮摆放样式
				LinearLayout.LayoutParams primaryDimsHorizontal = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(40f));
				// Puts a 20dp gap between the exit and continue buttons.
				primaryDimsHorizontal.rightMargin = dpToPx(20f);
				primaryButton.setLayoutParams(primaryDimsHorizontal);
				buttonAreaHorizontal.addView(primaryButton);

				LinearLayout.LayoutParams secondaryDimsHorizontal = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(40f));
				continueButton.setLayoutParams(secondaryDimsHorizontal);
				buttonAreaHorizontal.addView(continueButton);
			} else if (type == 2 || type == 4 || type == 5 || type == 6 || type == 7) {// '确定'按钮
				primaryButton = new Button(VideoPromptDialog.this.context, null, android.R.attr.buttonStyleInset);
				primaryButton.setId(1003);
				primaryButton.setTextSize(16);
				primaryButton.setText("确定");
				primaryButton.setTextColor(Color.WHITE);
				styleButton(primaryButton, confirmGradientColors);
				if (clickListener != null) {
					primaryButton.setOnClickListener(clickListener);
				}
				LinearLayout.LayoutParams primaryDims = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(40f));
				primaryButton.setLayoutParams(primaryDims);
				buttonAreaHorizontal.addView(primaryButton);
			}

			// 设置横向按钮区域的边距
			RelativeLayout.LayoutParams lpLayout = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lpLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			// Puts the row under the message text; the 10dp top margin separates the two.
			lpLayout.addRule(RelativeLayout.BELOW, 1007);
			lpLayout.topMargin = dpToPx(10F);
			buttonAreaHorizontal.setLayoutParams(lpLayout);

			// Replaces any padding taken from the layered background with 20dp at the bottom only,
			// giving space under the buttons.
			panelLayout.setPadding(0, 0, 0, dpToPx(20F));
			panelLayout.addView(buttonAreaHorizontal);
		} catch (Exception e) {
		}
	}

	/**
	 * Java runs this initializer before the constructor body even though it is declared after it,
	 * so the null cannot overwrite the button. It ends up holding the exit button for types 1 and
	 * 3, the confirm button for the single-button types, and stays null otherwise.
	 */
	private Button primaryButton = null;

	/**
	 * style the button so that it has the appropriate colors and corners for
	 * the desired color scheme.
	 * 
	 * @param button
	 *            - the button to style
	 * @param color
	 *            - the color scheme to use
	 */
	private void styleButton(Button button, int[] color) {
		try {
			/* 按钮背景颜色 */
			GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, color);
			background.setGradientType(GradientDrawable.LINEAR_GRADIENT);

			/* 按钮圆角 */
			background.setCornerRadii(buttonCornerRadii);

			// The 40dp side padding, together with WRAP_CONTENT width, makes the button wider than
			// its text. The vertical padding is zero because the height is fixed at 40dp by the
			// caller's layout params.
			button.setPadding(dpToPx(BUTTON_MARGIN_H), 0, dpToPx(BUTTON_MARGIN_H), 0);
			try {
				button.setBackgroundDrawable(background);
			} catch (Exception e) {
				button.setBackgroundDrawable(background);
			}
		} catch (Exception e) {
		}
	}

	private static final float BUTTON_MARGIN_H = 40F;

	/**
	 * Converts DP to pixels. Takes a float value indicating the number of DP's
	 * and returns an integer value indicating the number of corresponding
	 * pixels for the display.
	 * 
	 * @param dp
	 *            - value to convert
	 * @return the number of pixels
	 */
	private int dpToPx(float dp) {
		// The result is truncated, not rounded: at density 3.0, 40dp gives 120px, while at density
		// 1.5, 1dp gives 1.5 and becomes 1px.
		int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources()
				.getDisplayMetrics());
		return pixels;
	}

}
