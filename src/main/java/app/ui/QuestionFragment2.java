/*
 * Renders one exam question from the application-wide question list inside the host topic page and
 * records the user's answer. On view creation it picks the question by index, formats its stem,
 * options and explanation as HTML (switching to a WebView when the markup contains table rows),
 * applies the theme and font size, and restores earlier marks. Single-choice and true/false
 * questions are graded on the first tap, while multi-select types collect toggles and are graded
 * by the submit button. Answers are written to the host's SQLite database and back into the shared
 * Question objects, and the explanation box and reply list are gated by the host's pay counters
 * and the stored paid flag. Popups let the user post a note reply or an error report.
 */
package app.ui;

import ui.AppConfig;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.payment.ErrorReportTask;
import app.util.ReplyLoadTask;
import app.util.ReplySubmitTask;
import com.solnerel.bbs.Page_BBSReply;
import com.solnerel.bbs.Page_Login;
import com.solnerel.data.NoScrollListView;
import com.solnerel.kaoshi.kjcj.MainApplication;
import com.solnerel.kaoshi.kjcj.Page_Topic;
import com.solnerel.kaoshi.kjcj.R;
import model.AnswerFormatter;
import model.BbsReply;
import model.Question;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be attached to a Page_Topic activity whose application is a MainApplication: the code casts
 * both to reach the question list, the database and the pay counters.
 */
@SuppressLint({ "SimpleDateFormat", "NewApi" })
public class QuestionFragment2 extends Fragment {

	// Inflated layout. applyTheme and applyTextSize look views up through it, so they can only run
	// after onCreateView has set it.
	public View rootView;
	// Formats option B text. It is used only for question types 1, 3 and 4.
	public AnswerFormatter formatter = new AnswerFormatter();
	// Position in questions of the question shown. It is read from the "pageid" argument and
	// defaults to 1 when no arguments are set.
	public int questionIndex;
	// Current theme text colour, set by applyTheme. Option buttons fall back to it when their
	// marks are reset or a multi-select toggle is undone.
	public int textColor;
	// Shared list from MainApplication. Question objects are changed in place here (answered,
	// selectedAnswer, myAnswer), so anything else holding the same list sees the changes.
	public List<Question> questions = null;
	// When true, the explanation box is opened on creation even if the question is not answered,
	// still subject to the pay check.
	public boolean showAnswer = false;
	// Unselected button drawables for options A to E at indexes 0 to 4. The order must match the
	// lableButton array built in onCreateView.
	public int[] normalRadioDrawables={
			R.drawable.btn_radio_nomal_a,
			R.drawable.btn_radio_nomal_b,
			R.drawable.btn_radio_nomal_c,
			R.drawable.btn_radio_nomal_d,
			R.drawable.btn_radio_nomal_e
	};
	// Selected-state counterparts of normalRadioDrawables, with the same A to E indexing. They are
	// used for multi-select toggles and restored multi-select choices.
	public int[] selectedRadioDrawables={
			R.drawable.btn_radio_select_a,
			R.drawable.btn_radio_select_b,
			R.drawable.btn_radio_select_c,
			R.drawable.btn_radio_select_d,
			R.drawable.btn_radio_select_e
	};
	
	public String imageBaseUrl = AppConfig.baseUrl.replace("http://","http://img.");
	// Read from the "payapp" preference in onCreateView. When true, it skips the free-limit checks
	// before the explanation is shown.
	public boolean paidApp=false;
	// 回复列表
	public List<BbsReply> replyItems = new ArrayList<BbsReply>();
	// Adapter over replyItems. ReplyLoadTask fills it, and the list view in the explanation box
	// displays it.
	public BbsReplyAdapter replyAdapter = null;

	// Wraps a fragment of markup in a full page with a device-width viewport and a rule capping
	// images at the page width, so tables and images loaded into the WebViews do not overflow
	// sideways.
	private String wrapHtml(String htmlContent){
		return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">"
			+" <style>img{max-width: 100%; width:auto; height:auto;}</style></head><body>"+htmlContent+"</body></html>";
	}
	// Colours the stem, option rows, explanation and reply list for night (true) or day (false).
	// Option rows alternate two backgrounds, A, C and E against B and D, to stripe the list. It
	// also sets textColor, which the option setup later uses, so it must run before that setup in
	// onCreateView.
	@SuppressWarnings("deprecation")
	private void applyTheme(boolean theme) {
		if (theme) {
			textColor=getResources().getColor(R.color.font_color_night);
			((TextView) rootView.findViewById(R.id.question)).setTextColor(getResources().getColor(R.color.font_color_night));
			((TextView) rootView.findViewById(R.id.radioButtonA)).setTextColor(getResources().getColor(R.color.font_color_night));
			((TextView) rootView.findViewById(R.id.radioButtonB)).setTextColor(getResources().getColor(R.color.font_color_night));
			((TextView) rootView.findViewById(R.id.radioButtonC)).setTextColor(getResources().getColor(R.color.font_color_night));
			((TextView) rootView.findViewById(R.id.radioButtonD)).setTextColor(getResources().getColor(R.color.font_color_night));
			((TextView) rootView.findViewById(R.id.radioButtonE)).setTextColor(getResources().getColor(R.color.font_color_night));
			((TextView) rootView.findViewById(R.id.explan)).setTextColor(getResources().getColor(R.color.font_color_night));
			((TextView) rootView.findViewById(R.id.duoxiang)).setBackgroundResource(R.drawable.btn_titlebar_night);
			((LinearLayout) rootView.findViewById(R.id.ques)).setBackgroundColor(getResources().getColor(R.color.bg_night2));
			((LinearLayout) rootView.findViewById(R.id.selectA)).setBackgroundColor(getResources().getColor(R.color.bg_page_night));
			((LinearLayout) rootView.findViewById(R.id.selectB)).setBackgroundColor(getResources().getColor(R.color.bg_night2));
			((LinearLayout) rootView.findViewById(R.id.selectC)).setBackgroundColor(getResources().getColor(R.color.bg_page_night));
			((LinearLayout) rootView.findViewById(R.id.selectD)).setBackgroundColor(getResources().getColor(R.color.bg_night2));
			((LinearLayout) rootView.findViewById(R.id.selectE)).setBackgroundColor(getResources().getColor(R.color.bg_page_night));
			((RelativeLayout) rootView.findViewById(R.id.exp2)).setBackgroundColor(getResources().getColor(R.color.bg_night));
			rootView.findViewById(R.id.line).setBackgroundColor(getResources().getColor(R.color.line_night));
			((LinearLayout) rootView.findViewById(R.id.fenxibanner)).setBackgroundColor(getResources().getColor(R.color.bg_night));
			((NoScrollListView) rootView.findViewById(R.id.itemlist)).setBackgroundColor(getResources().getColor(R.color.bg_night));
		} else {
			textColor=getResources().getColor(R.color.font_color_sunny);
			((TextView) rootView.findViewById(R.id.question)).setTextColor(getResources().getColor(R.color.font_color_sunny));
			((TextView) rootView.findViewById(R.id.radioButtonA)).setTextColor(getResources().getColor(R.color.font_color_sunny));
			((TextView) rootView.findViewById(R.id.radioButtonB)).setTextColor(getResources().getColor(R.color.font_color_sunny));
			((TextView) rootView.findViewById(R.id.radioButtonC)).setTextColor(getResources().getColor(R.color.font_color_sunny));
			((TextView) rootView.findViewById(R.id.radioButtonD)).setTextColor(getResources().getColor(R.color.font_color_sunny));
			((TextView) rootView.findViewById(R.id.radioButtonE)).setTextColor(getResources().getColor(R.color.font_color_sunny));
			((TextView) rootView.findViewById(R.id.explan)).setTextColor(getResources().getColor(R.color.font_color_sunny));
			((TextView) rootView.findViewById(R.id.duoxiang)).setBackgroundResource(R.drawable.btn_titlebar);
			((LinearLayout) rootView.findViewById(R.id.ques)).setBackgroundResource(R.drawable.bg_table_w_y);
			((LinearLayout) rootView.findViewById(R.id.selectA)).setBackgroundColor(getResources().getColor(R.color.bg_sunny2));
			((LinearLayout) rootView.findViewById(R.id.selectB)).setBackgroundColor(getResources().getColor(R.color.color_wihte));
			((LinearLayout) rootView.findViewById(R.id.selectC)).setBackgroundColor(getResources().getColor(R.color.bg_sunny2));
			((LinearLayout) rootView.findViewById(R.id.selectD)).setBackgroundColor(getResources().getColor(R.color.color_wihte));
			((LinearLayout) rootView.findViewById(R.id.selectE)).setBackgroundColor(getResources().getColor(R.color.bg_sunny2));
			((RelativeLayout) rootView.findViewById(R.id.exp2)).setBackgroundResource(R.drawable.bg_corner_all_white);
			rootView.findViewById(R.id.line).setBackgroundColor(getResources().getColor(R.color.line_sun));
			((LinearLayout) rootView.findViewById(R.id.fenxibanner)).setBackgroundResource(R.drawable.bg_corner_all_white);
			((NoScrollListView) rootView.findViewById(R.id.itemlist)).setBackgroundColor(getResources().getColor(R.color.color_wihte));
		}
	}

	// Reads the index and the answer-visibility flag from the arguments and takes the shared
	// question list. Both argument reads are guarded, so a fragment created without newInstance
	// shows question index 1 with the answer hidden.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		questionIndex = 1;
		if (getArguments() != null) {
			questionIndex = getArguments().getInt("pageid");
		}
		showAnswer = false;
		if (getArguments() != null) {
			showAnswer = getArguments().getBoolean("ifAnswer");
		}
		// 评论部分
		replyAdapter = new BbsReplyAdapter(getActivity(), replyItems);
		// If this is null, onCreateView returns the bare layout without touching any question.
		questions = ((MainApplication) getActivity().getApplication()).getSubjects();
	}

	/**
	 * Creates a fragment for the given question index.
	 */
	public static QuestionFragment2 newInstance(int pageIndex, boolean ifAnswer) {
		// The keys "pageid" and "ifAnswer" must match the ones read in onCreate.
		QuestionFragment2 fragment = new QuestionFragment2();
		Bundle args = new Bundle();
		args.putInt("pageid", pageIndex);
		args.putBoolean("ifAnswer", ifAnswer);
		fragment.setArguments(args);
		return fragment;
	}

	// Stores the current page and done count under keys suffixed with the subject name, so subject
	// math gives pagenow_math and doneques_math. They go in the "myflag" preference file that also
	// holds the paid flag and font size. commit writes synchronously.
	public void saveProgress(String subject, int pagenow,int doneques) {
		SharedPreferences settings = getActivity().getSharedPreferences("myflag", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("pagenow_"+subject, pagenow);
		editor.putInt("doneques_"+subject, doneques);
		editor.commit();
	}
	
	public void showToast(String info) {
		Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
	}

	// Builds the whole question view in a fixed order: font and theme, stem, options, restored
	// marks, answer text, explanation box, result frame, then listeners. The listeners capture
	// qtype, answer, explainBox and lableButton from this call, so they work on the values read at
	// creation.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.item_topic3, container, false);

		// With no question list, the empty layout is returned and everything that indexes
		// questions is skipped.
		if (questions == null) {
			return rootView;
		}

		// One tag handler is shared by the stem and explanation TextViews.
		ImageTagHandler imageTagHandler = new ImageTagHandler(getActivity());

		// Read on every view creation, so a changed preference takes effect the next time the page
		// is built.
		paidApp= getActivity().getSharedPreferences("myflag",Context.MODE_PRIVATE).getBoolean("payapp",false);
		// 设定字体大小
		applyTextSize(AppConfig.fontSize,0);
		// 设定背景色
		if (AppConfig.nightMode) {
			applyTheme(true);
		} else {
			applyTheme(false);
		}
		
		// 初始化实例
		TextView text_question = (TextView) rootView.findViewById(R.id.question);
		TextView text_explan = (TextView) rootView.findViewById(R.id.explan);
		LinearLayout explainBox = (LinearLayout) rootView.findViewById(R.id.exp);
		TextView text_duoxiang = (TextView) rootView.findViewById(R.id.duoxiang);
		Button btnConf= (Button) rootView.findViewById(R.id.Confirm);

		ScrollView sclRoot = (ScrollView) rootView.findViewById(R.id.SCROLL);
		// Scrolls to the top before any content is filled in.
		sclRoot.scrollTo( 0, 0 );
		
		// Option buttons in A to E order. Index i stands for option digit i+1 throughout the
		// answer encoding.
		RadioButton[] lableButton = {
				(RadioButton) rootView.findViewById(R.id.radioButtonA),
				(RadioButton) rootView.findViewById(R.id.radioButtonB),
				(RadioButton) rootView.findViewById(R.id.radioButtonC),
				(RadioButton) rootView.findViewById(R.id.radioButtonD),
				(RadioButton) rootView.findViewById(R.id.radioButtonE) };
		
		// 多选题用 longClickable 记录选项是否被选中
		lableButton[0].setLongClickable(false);
		lableButton[1].setLongClickable(false);
		lableButton[2].setLongClickable(false);
		lableButton[3].setLongClickable(false);
		lableButton[4].setLongClickable(false);

		//设置滚动条上移
	    ((ScrollView) rootView.findViewById(R.id.SCROLL)).scrollTo( 0, 0 ); 
	  
		// qtype picks the layout and grading path. Types 1 and 2 are graded on tap, types 3 and 4
		// by the submit button, and any other value is treated as an open question with a reveal
		// button.
		int qtype = questions.get(questionIndex).getType();
		// answer encodes options as decimal digits, 1 for A to 5 for E. A multi-answer such as 134
		// means A, C and D, and 0 stands for no option letter.
		int answer = questions.get(questionIndex).getAnswer();
		// 试题区域
		Drawable dw=getResources().getDrawable(R.drawable.bg_pic_s);
		// The stem is prefixed with the question's own number from getNumber, not its list
		// position.
		String tempQuestion = "第" + questions.get(questionIndex).getNumber() + "题："
				+ questions.get(questionIndex).getQuestion();
		tempQuestion = tempQuestion.replace("http://content-site.example/", imageBaseUrl);
		
		WebView wbQuestion = (WebView) rootView.findViewById(R.id.webquestion);
		// Markup containing a table row, in either case, goes to the WebView because Html.fromHtml
		// does not lay out tables. Otherwise the TextView path is used and the WebView is hidden.
		if(tempQuestion.contains("<tr")||tempQuestion.contains("<TR")){
            wbQuestion.setVisibility(View.VISIBLE);
            text_question.setVisibility(View.GONE);
			wbQuestion.getSettings().setDefaultTextEncodingName("utf-8");
			//android4.4以上的表格自适应
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// On KitKat and later, text autosizing lets wide table text reflow to the screen.
				// Older versions use normal layout.
				wbQuestion.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
			} else {
				wbQuestion.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			} 
			// The charset is given in both the MIME type and the encoding argument so non-ASCII
			// text decodes as UTF-8.
			wbQuestion.loadData(wrapHtml(tempQuestion), "text/html; charset=utf-8", "utf-8");
		}else{
			wbQuestion.setVisibility(View.GONE);
            text_question.setVisibility(View.VISIBLE);
			// 处理图标
			tempQuestion = tempQuestion.replace("<img", "<br><img");
			// After each image is pushed onto its own line, paragraph tags are stripped and
			// doubled breaks are collapsed to one, which keeps extra blank lines out of the
			// TextView.
			tempQuestion = tempQuestion.replace("<p>", "");
			tempQuestion = tempQuestion.replace("</p>", "");
			tempQuestion = tempQuestion.replace("<br /><br />", "<br>");
			tempQuestion = tempQuestion.replace("<br /><br>", "<br>");
			tempQuestion = tempQuestion.replace("<br><br />", "<br>");
			// LinkMovementMethod makes links in the stem clickable.
			text_question.setMovementMethod(LinkMovementMethod.getInstance());
			text_question.setText(Html.fromHtml(tempQuestion,new HtmlImageLoader(text_question, dw, 1),imageTagHandler));
		}
		// Every option must be a non-null string, since each one goes through replaceAll and
		// replace below.
		String tempselectA = questions.get(questionIndex).getOptionA();
		String tempselectB = "";
		// Option B is formatted only for the choice types. For true/false and open questions it
		// stays empty and is never shown.
		if (qtype == 1 || qtype == 3 || qtype == 4) {
			tempselectB = formatter.format(questions.get(questionIndex).getOptionB());
		} else {
			tempselectB = "";
		}
		String tempselectC = questions.get(questionIndex).getOptionC();
		String tempselectD = questions.get(questionIndex).getOptionD();
		String tempselectE = questions.get(questionIndex).getOptionE();
		
		// Opening and closing p tags, with any attributes, each become a line break, so "<p>x</p>"
		// becomes "<br>x<br>".
		tempselectA = tempselectA.replaceAll("</?p[^>]*>", "<br>");

		tempselectB = tempselectB.replaceAll("</?p[^>]*>", "<br>");
		tempselectC = tempselectC.replaceAll("</?p[^>]*>", "<br>");
		tempselectD = tempselectD.replaceAll("</?p[^>]*>", "<br>");
		tempselectE = tempselectE.replaceAll("</?p[^>]*>", "<br>");
        tempselectA = tempselectA.replace("http://content-site.example/",imageBaseUrl);
        tempselectB = tempselectB.replace("http://content-site.example/",imageBaseUrl);
        tempselectC = tempselectC.replace("http://content-site.example/",imageBaseUrl);
        tempselectD = tempselectD.replace("http://content-site.example/",imageBaseUrl);
        tempselectE = tempselectE.replace("http://content-site.example/",imageBaseUrl);
		// In debug mode the tag shows the source table name and question id instead of the mode
		// name.
		if (AppConfig.debugMode) {
			text_duoxiang.setText("表:" + questions.get(questionIndex).tableName
			 	 + ", ID:" + questions.get(questionIndex).getQuestionId());
		} else {
			text_duoxiang.setText(questions.get(questionIndex).getModeName());
		}
		// 选择区域
		LinearLayout selectA = (LinearLayout) rootView.findViewById(R.id.selectA);
		LinearLayout selectB = (LinearLayout) rootView.findViewById(R.id.selectB);
		LinearLayout selectC = (LinearLayout) rootView.findViewById(R.id.selectC);
		LinearLayout selectD = (LinearLayout) rootView.findViewById(R.id.selectD);
		LinearLayout selectE = (LinearLayout) rootView.findViewById(R.id.selectE);
		
		
		// Single choice always shows four options, and E only when its text is non-blank. There is
		// no submit button because a tap grades the answer.
		if (qtype == 1) {// 选择题
			lableButton[0].setText(Html.fromHtml(tempselectA,new HtmlImageLoader(lableButton[0], dw, 3),null));
			lableButton[1].setText(Html.fromHtml(tempselectB,new HtmlImageLoader(lableButton[1], dw, 3),null));
			lableButton[2].setText(Html.fromHtml(tempselectC,new HtmlImageLoader(lableButton[2], dw, 3),null));
			lableButton[3].setText(Html.fromHtml(tempselectD,new HtmlImageLoader(lableButton[3], dw, 3),null));
			selectA.setVisibility(View.VISIBLE);
			selectB.setVisibility(View.VISIBLE);
			selectC.setVisibility(View.VISIBLE);
			selectD.setVisibility(View.VISIBLE);
			// When E is blank, only its button is hidden; the selectE row keeps its layout
			// visibility.
			if (!tempselectE.trim().isEmpty()) {
				selectE.setVisibility(View.VISIBLE);
				lableButton[4].setText(Html.fromHtml(tempselectE,new HtmlImageLoader(lableButton[4], dw, 3),null));
			} else {
				lableButton[4].setVisibility(View.GONE);
			}
			btnConf.setVisibility(View.GONE);
		} else if (qtype == 2) {// 判断题
			// True/false reuses buttons A and B, so answer 1 means 正确 and 2 means 错误.
			lableButton[0].setText("正确");
			lableButton[1].setText("错误");
			selectA.setVisibility(View.VISIBLE);
			selectB.setVisibility(View.VISIBLE);
			selectC.setVisibility(View.GONE);
			selectD.setVisibility(View.GONE);
			selectE.setVisibility(View.GONE);
			btnConf.setVisibility(View.GONE);
		} else if(qtype == 3) {// 多选题
			// Multi-select shows the submit button. Taps only toggle options until it is pressed.
			lableButton[0].setText(Html.fromHtml(tempselectA,new HtmlImageLoader(lableButton[0], dw, 3),null));
			lableButton[1].setText(Html.fromHtml(tempselectB,new HtmlImageLoader(lableButton[1], dw, 3),null));
			lableButton[2].setText(Html.fromHtml(tempselectC,new HtmlImageLoader(lableButton[2], dw, 3),null));
			lableButton[3].setText(Html.fromHtml(tempselectD,new HtmlImageLoader(lableButton[3], dw, 3),null));
			selectA.setVisibility(View.VISIBLE);
			selectB.setVisibility(View.VISIBLE);
			selectC.setVisibility(View.VISIBLE);
			selectD.setVisibility(View.VISIBLE);
			btnConf.setVisibility(View.VISIBLE);
			btnConf.setText("提交");
			if (!tempselectE.trim().isEmpty()) {
				selectE.setVisibility(View.VISIBLE);
				lableButton[4].setText(Html.fromHtml(tempselectE,new HtmlImageLoader(lableButton[4], dw, 3),null));
			} else {
				lableButton[4].setVisibility(View.GONE);
			}
		} else if(qtype == 4) {// 不定项选择题
			// Laid out exactly like type 3 and graded by the same submit steps.
			lableButton[0].setText(Html.fromHtml(tempselectA,new HtmlImageLoader(lableButton[0], dw, 3),null));
			lableButton[1].setText(Html.fromHtml(tempselectB,new HtmlImageLoader(lableButton[1], dw, 3),null));
			lableButton[2].setText(Html.fromHtml(tempselectC,new HtmlImageLoader(lableButton[2], dw, 3),null));
			lableButton[3].setText(Html.fromHtml(tempselectD,new HtmlImageLoader(lableButton[3], dw, 3),null));
			selectA.setVisibility(View.VISIBLE);
			selectB.setVisibility(View.VISIBLE);
			selectC.setVisibility(View.VISIBLE);
			selectD.setVisibility(View.VISIBLE);
			btnConf.setVisibility(View.VISIBLE);
			btnConf.setText("提交");
			if (!tempselectE.trim().isEmpty()) {
				selectE.setVisibility(View.VISIBLE);
				lableButton[4].setText(Html.fromHtml(tempselectE,new HtmlImageLoader(lableButton[4], dw, 3),null));
			} else {
				lableButton[4].setVisibility(View.GONE);
			}
		} else {// 问答题
			// Any other type hides all options. The button becomes a reference-answer reveal,
			// handled in its click listener.
			selectA.setVisibility(View.GONE);
			selectB.setVisibility(View.GONE);
			selectC.setVisibility(View.GONE);
			selectD.setVisibility(View.GONE);
			btnConf.setVisibility(View.VISIBLE);
			selectE.setVisibility(View.GONE);
			btnConf.setText("查看参考答案");
		}
		// Resets every button to its unselected look before the marks are restored below, so those
		// marks take precedence.
		for (int i = 0; i < 5; i++) {
			lableButton[i].setButtonDrawable(normalRadioDrawables[i]);
			lableButton[i].setTextColor(textColor);
		}
		// 填充选项
		if (qtype == 3 || qtype == 4) {//多选题或不定项选择题回顾上次的选择标记
			// A multi-select is restored only when answered is set. Unsubmitted toggles live only
			// in the button flags of the previous view and are not kept.
			if(questions.get(questionIndex).answered){
				int[] sviews={0,0,0,0,0};
				// selectedAnswer is split into five decimal digits, so 134 gives 0,0,1,3,4. Each
				// non-zero digit d marks button d-1 as chosen in blue. The value must have at most
				// five digits, each from 1 to 5, to stay within the five buttons.
				sviews[0]=questions.get(questionIndex).selectedAnswer/10000;
				sviews[1]=questions.get(questionIndex).selectedAnswer%10000/1000;
				sviews[2]=questions.get(questionIndex).selectedAnswer%1000/100;
				sviews[3]=questions.get(questionIndex).selectedAnswer%100/10;
				sviews[4]=questions.get(questionIndex).selectedAnswer%10;
				for (int i = 0; i < 5; i++) {
					if(sviews[i]>0){
						lableButton[sviews[i]-1].setButtonDrawable(selectedRadioDrawables[sviews[i]-1]);
						lableButton[sviews[i]-1].setTextColor(getResources().getColor(R.color.font_color_blue));
					}
				}
				// The correct answer is then split the same way, and its options get the
				// correct-mark drawable. Where an option was both chosen and correct, this
				// drawable replaces the chosen one, but the blue text remains.
				sviews[0]=answer/10000;
				sviews[1]=answer%10000/1000;
				sviews[2]=answer%1000/100;
				sviews[3]=answer%100/10;
				sviews[4]=answer%10;
				for (int i = 0; i < 5; i++) {
					if(sviews[i]>0){
						lableButton[sviews[i]-1].setButtonDrawable(R.drawable.btn_radio_y);
					}
				}
			}
		} else {//单选，判断，自动填入回顾上次的选择标记。
			// For single choice and true/false, the stored choice is one digit from 1 to 5. It is
			// drawn green with the correct mark when it equals the answer, and red with the wrong
			// mark otherwise. A selectedAnswer outside 1 to 5 marks nothing.
			for (int i = 0; i < 5; i++) {
				if (questions.get(questionIndex).selectedAnswer == i + 1) {
					if (questions.get(questionIndex).selectedAnswer == questions.get(
							questionIndex).getAnswer()) {
						lableButton[i].setButtonDrawable(R.drawable.btn_radio_y);
						lableButton[i].setTextColor(getResources().getColor(R.color.font_color_green));
					} else {
						lableButton[i].setButtonDrawable(R.drawable.btn_radio_n);
						lableButton[i].setTextColor(getResources().getColor(R.color.font_color_red));
					}
				}
			}
		}
		
		// 答案区域
		String stranswer = "" + answer;
		// Digits become letters one at a time, so 134 becomes ACD. 0 is replaced last with the
		// "see analysis below" text, so an answer of 0 shows only that text.
		stranswer = stranswer.replace("1", "A");
		stranswer = stranswer.replace("2", "B");
		stranswer = stranswer.replace("3", "C");
		stranswer = stranswer.replace("4", "D");
		stranswer = stranswer.replace("5", "E");
		stranswer = stranswer.replace("0", "见以下分析");

		// When there is no explanation text, a sentence naming the correct option letters is used
		// instead.
		String tempExplan = questions.get(questionIndex).getExplanation();
		tempExplan = "<font color=#009946>" + "答案：" + "</font>" + "<strong><font color=#ff8400>"
				+ stranswer + "</font></strong><br><font color=#009946>"
				+ "解析：" + "</font>"	+ (tempExplan == null || tempExplan.equals("") ? "本题正确选项为答案" + stranswer + "。"
				: tempExplan);

		tempExplan = tempExplan.replace("http://content-site.example/",imageBaseUrl);
		WebView wbExplan = (WebView) rootView.findViewById(R.id.webexplan);
		// Uses the same table test and WebView setup as the stem.
		if(tempExplan.contains("<tr")||tempExplan.contains("<TR")){
			wbExplan.setVisibility(View.VISIBLE);
			text_explan.setVisibility(View.GONE);
			wbExplan.getSettings().setDefaultTextEncodingName("utf-8");
			//android4.4以上的表格自适应
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				wbExplan.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
			} else {
				wbExplan.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			} 
			wbExplan.loadData(wrapHtml(tempExplan), "text/html; charset=utf-8", "utf-8");
		}else{
			wbExplan.setVisibility(View.GONE);
			text_explan.setVisibility(View.VISIBLE);
			text_explan.setMovementMethod(LinkMovementMethod.getInstance());
			text_explan.setText(Html.fromHtml(tempExplan,new HtmlImageLoader(text_explan, dw, 1),imageTagHandler));
		}
		
		// 显示回复
		NoScrollListView listView = (NoScrollListView) rootView.findViewById(R.id.itemlist);

		// The adapter is attached even while the box is hidden, so a later reveal only needs to
		// load data into it.
		listView.setAdapter(replyAdapter);
		// 显示回复
		if (questions.get(questionIndex).answered || showAnswer) {
			// Here the box is hidden only when payFlagCount is greater than freeLimit. The tap and
			// submit handlers below also block at equality. For example, with freeLimit 5 and a
			// count of 5, a rebuilt answered page shows the box, but a new wrong answer does not
			// open it.
			if (((Page_Topic) getActivity()).payFlagCount > ((Page_Topic) getActivity()).freeLimit && !paidApp) {
				explainBox.setVisibility(View.GONE);
			} else {
	            explainBox.setVisibility(View.VISIBLE);
				AsyncTask<String, Void, String> replyLoadTask = new ReplyLoadTask(
						replyAdapter, getActivity());
				// Loads the first page of replies, four items, for this question and user.
				replyLoadTask.execute(AppConfig.baseUrl + "api/GetReplyDataNew?pageid=0&itemnum=4&appid="
						+ AppConfig.appId + "&userid="+ AppConfig.userId + "&quesid="+ questions.get(questionIndex).getQuestionId());
			}
		} else {
			explainBox.setVisibility(View.GONE);
		}

		// 按作答结果设定题目背景
		LinearLayout lal = (LinearLayout) rootView.findViewById(R.id.ques);
		// A getMyAnswer of -1 means the question is unanswered and gets a neutral frame. Otherwise
		// the frame is red or green depending on whether it equals the answer. saveAnswer updates
		// myAnswer, but this frame is recomputed only when the view is rebuilt.
		if (questions.get(questionIndex).getMyAnswer() == -1) {
			if (AppConfig.nightMode) {
				lal.setBackgroundResource(R.drawable.bg_table_night);
			} else {
				lal.setBackgroundResource(R.drawable.bg_table_w_y);
			}
		} else if (questions.get(questionIndex).getAnswer() != questions
				.get(questionIndex).getMyAnswer()) {
			if (AppConfig.nightMode) {
				lal.setBackgroundResource(R.drawable.bg_table_r_night);
			} else {
				lal.setBackgroundResource(R.drawable.bg_table_r);
			}
		} else if (questions.get(questionIndex).getAnswer() == questions.get(
				questionIndex).getMyAnswer()) {
			if (AppConfig.nightMode) {
				lal.setBackgroundResource(R.drawable.bg_table_g_night);
			} else {
				lal.setBackgroundResource(R.drawable.bg_table_g);
			}
		}

		// 按钮的监听触发
		// 纠错监听器
		Button btnjiucuo = (Button) rootView.findViewById(R.id.btnjiucuo);
		// The error dialog is anchored at the activity's top banner, so the host layout must
		// contain that view.
		btnjiucuo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showErrorDialog(getActivity(), getActivity().findViewById(R.id.topbanner));
			}
		});
		// 发表监听器
		Button btnsubmit = (Button) rootView.findViewById(R.id.submitBtn);
		btnsubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Posting needs a non-null phone, the logged-in flag and a user name other than
				// 匿名用户. Otherwise the login page opens and no dialog is shown.
				if (AppConfig.phone == null || !AppConfig.loggedIn || AppConfig.userName.equals("匿名用户")) {
					Intent it = new Intent();
					it.setClass(getActivity(), Page_Login.class);
					startActivity(it);
				} else {
					showNoteDialog(getActivity(), getActivity().findViewById(R.id.topbanner));
				}
			}
		});
		Button btnmore = (Button) rootView.findViewById(R.id.morebbs);
		btnmore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent();
				Bundle bd = new Bundle();
				bd.putInt("quesid", questions.get(questionIndex).getQuestionId());
				// The int put under "title" is replaced by the string put under the same key next,
				// so the reply page receives the string.
				bd.putInt("title", 0);
				bd.putString("title", "考友分析");
				it.putExtras(bd);
				it.setClass(getActivity(), Page_BBSReply.class);
				startActivity(it);
			}
		});

		btnConf.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// For essay questions, and any other type beyond 1-4, the button reveals the
				// explanation only in a paid app. The free-limit count is not checked on this path.
				if (qtype != 3 && qtype != 4) {// 问答题
					if(paidApp){
						explainBox.setVisibility(View.VISIBLE);
						
						AsyncTask<String, Void, String> replyLoadTask = new ReplyLoadTask(
								replyAdapter, getActivity());
						replyLoadTask.execute(AppConfig.baseUrl
								+ "api/GetReplyDataNew?pageid=0&itemnum=4&appid="
								+ AppConfig.appId + "&userid="
								+ AppConfig.userId + "&quesid="
								+ questions.get(questionIndex).getQuestionId());
					}else{
						showToast("需要开启VIP权限后才能查看答案解析！");
					}
				}else {
					// A submitted multi-select cannot be submitted again, and the option listeners
					// also ignore toggles after submission.
					if(questions.get(questionIndex).answered){
						return;
					}
					// Chosen digits are collected in ascending order from the toggle flags, so A
					// and C give "13" and then 13. The equality test below therefore matches only
					// when the stored answer lists its digits in ascending order.
					int chosenAnswer=0;
					String chosenDigits="";
					if(lableButton[0].isLongClickable()){
						chosenDigits=chosenDigits+"1";
					}
					if(lableButton[1].isLongClickable()){
						chosenDigits=chosenDigits+"2";
					}
					if(lableButton[2].isLongClickable()){
						chosenDigits=chosenDigits+"3";
					}
					if(lableButton[3].isLongClickable()){
						chosenDigits=chosenDigits+"4";
					}
					if(lableButton[4].isLongClickable()){
						chosenDigits=chosenDigits+"5";
					}
					
					// If nothing is toggled, the user is asked to choose, and the question stays
					// unanswered.
					if (chosenDigits.equals("")) {
						showToast("请选择答案后再提交！");
						return;
					}else{
						chosenAnswer=Integer.valueOf(chosenDigits);
					}
					
					// Types 3 and 4 run the same steps: mark the question answered, store the
					// choice, save it, then draw the correct marks over the user's toggles.
					if(qtype==3)
					{
						// 设定为已作答，不再回退
						questions.get(questionIndex).answered = true;
						questions.get(questionIndex).selectedAnswer = chosenAnswer;
						// saveAnswer's result is ignored. The in-memory answered flag and choice
						// are already set, so the page treats the question as done even if no row
						// is updated.
						saveAnswer(questions.get(questionIndex).tableName,chosenAnswer, questions.get(questionIndex).getRowId());
						int[] sviews={0,0,0,0,0};
						sviews[0]=answer/10000;
						sviews[1]=answer%10000/1000;
						sviews[2]=answer%1000/100;
						sviews[3]=answer%100/10;
						sviews[4]=answer%10;
						for (int i = 0; i < 5; i++) {
							if(sviews[i]>0){
								lableButton[sviews[i]-1].setButtonDrawable(R.drawable.btn_radio_y);
							}
						}
						// Only an exact match calls the host's sendLoadMessage. Any difference,
						// including a partial but correct subset, is treated as wrong.
						if(answer==chosenAnswer)
						{
							((Page_Topic) getActivity()).sendLoadMessage();
						}else{
							// The explanation is opened only if it is not already visible, which
							// avoids a second reply load. It stays closed, with a toast, when
							// payFlagCount has reached freeLimit and the paid flag is off.
							if(explainBox.getVisibility()==View.GONE){
								if (((Page_Topic) getActivity()).payFlagCount >= ((Page_Topic) getActivity()).freeLimit && !paidApp) {
									showToast("需要开启VIP权限后才能查看答案解析！");
								} else {
									
									explainBox.setVisibility(View.VISIBLE);
									AsyncTask<String, Void, String> replyLoadTask = new ReplyLoadTask(
											replyAdapter, getActivity());
									replyLoadTask.execute(AppConfig.baseUrl
											+ "api/GetReplyDataNew?pageid=0&itemnum=4&appid="
											+ AppConfig.appId + "&userid="
											+ AppConfig.userId + "&quesid="
											+ questions.get(questionIndex).getQuestionId());
								}
							}
						}
					}else{//等于不定项选择题
						// 设定为已作答，不再回退
						questions.get(questionIndex).answered = true;
						questions.get(questionIndex).selectedAnswer = chosenAnswer;
						saveAnswer(questions.get(questionIndex).tableName,chosenAnswer, questions.get(questionIndex).getRowId());
						int[] sviews={0,0,0,0,0};
						sviews[0]=answer/10000;
						sviews[1]=answer%10000/1000;
						sviews[2]=answer%1000/100;
						sviews[3]=answer%100/10;
						sviews[4]=answer%10;
						for (int i = 0; i < 5; i++) {
							if(sviews[i]>0){
								lableButton[sviews[i]-1].setButtonDrawable(R.drawable.btn_radio_y);
							}
						}
						// Outcome handling is the same as for type 3.
						if(answer==chosenAnswer)
						{
							((Page_Topic) getActivity()).sendLoadMessage();
						}else{
							if(explainBox.getVisibility()==View.GONE){
								if (((Page_Topic) getActivity()).payFlagCount >= ((Page_Topic) getActivity()).freeLimit && !paidApp) {
									showToast("需要开启VIP权限后才能查看答案解析！");
								} else {
									explainBox.setVisibility(View.VISIBLE);
									
									AsyncTask<String, Void, String> replyLoadTask = new ReplyLoadTask(
											replyAdapter, getActivity());
									replyLoadTask.execute(AppConfig.baseUrl
											+ "api/GetReplyDataNew?pageid=0&itemnum=4&appid="
											+ AppConfig.appId + "&userid="
											+ AppConfig.userId + "&quesid="
											+ questions.get(questionIndex).getQuestionId());
								}
							}
						}
					}
				}
			}
		});
		
		
		// For single choice and true/false, a tap on option A commits choice 1 immediately. For
		// types 3 and 4, it toggles the long-clickable flag and the button's look. The other four
		// listeners follow the same pattern with their own digit and drawable index.
		lableButton[0].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Once a question is answered, taps do nothing, which freezes both single answers
				// and submitted multi-selects.
				if(questions.get(questionIndex).answered){
					return;
				}
				
				if (qtype != 3 && qtype != 4) {
					// 设定为已作答，不再回退
					questions.get(questionIndex).answered = true;
					questions.get(questionIndex).selectedAnswer = 1;
					// Saves choice 1 to the row in the question's own table. The in-memory
					// myAnswer is set inside saveAnswer.
					saveAnswer(questions.get(questionIndex).tableName,1, questions.get(questionIndex).getRowId());

					// A correct tap gets the green mark and calls the host's sendLoadMessage. A
					// wrong tap gets the red mark and opens the explanation unless the free limit
					// is reached without the paid flag. On this path the correct option is not
					// highlighted.
					if (answer == 1) {
						lableButton[0].setButtonDrawable(R.drawable.btn_radio_y);
						lableButton[0].setTextColor(getResources().getColor(R.color.font_color_green));
						((Page_Topic) getActivity()).sendLoadMessage();
					} else {
						lableButton[0].setButtonDrawable(R.drawable.btn_radio_n);
						lableButton[0].setTextColor(getResources().getColor(R.color.font_color_red));
						if (((Page_Topic) getActivity()).payFlagCount >= ((Page_Topic) getActivity()).freeLimit && !paidApp) {
							showToast("需要开启VIP权限后才能查看答案解析！");
						} else {
							explainBox.setVisibility(View.VISIBLE);
							AsyncTask<String, Void, String> replyLoadTask = new ReplyLoadTask(
									replyAdapter, getActivity());
							replyLoadTask.execute(AppConfig.baseUrl
									+ "api/GetReplyDataNew?pageid=0&itemnum=4&appid="
									+ AppConfig.appId + "&userid="
									+ AppConfig.userId + "&quesid="
									+ questions.get(questionIndex).getQuestionId());
						}
					}
				}else{//多选题或不定项选择题
					// The view's long-clickable flag is the selection state that the submit button
					// reads.
					if(((RadioButton) v).isLongClickable()){
						((RadioButton) v).setLongClickable(false);
						((RadioButton) v).setButtonDrawable(normalRadioDrawables[0]);
						((RadioButton) v).setTextColor(textColor);
					}else{
						((RadioButton) v).setLongClickable(true);
						((RadioButton) v).setButtonDrawable(selectedRadioDrawables[0]);
						((RadioButton) v).setTextColor(getResources().getColor(R.color.font_color_blue));
					}
				}
			}
		});
		
		// Option B, digit 2, follows the same rules as option A.
		lableButton[1].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(questions.get(questionIndex).answered){
					return;
				}
				if (qtype != 3 && qtype != 4) {
					// 设定为已作答，不再回退
					questions.get(questionIndex).answered= true;
					questions.get(questionIndex).selectedAnswer= 2;
					saveAnswer(questions.get(questionIndex).tableName,2, questions.get(questionIndex).getRowId());
					
					if (answer == 2) {
						lableButton[1].setButtonDrawable(R.drawable.btn_radio_y);
						lableButton[1].setTextColor(getResources().getColor(R.color.font_color_green));
						((Page_Topic) getActivity()).sendLoadMessage();
					} else {
						lableButton[1].setButtonDrawable(R.drawable.btn_radio_n);
						lableButton[1].setTextColor(getResources().getColor(R.color.font_color_red));
						if (((Page_Topic) getActivity()).payFlagCount >= ((Page_Topic) getActivity()).freeLimit && !paidApp) {
							showToast("需要开启VIP权限后才能查看答案解析！");
						} else {
							explainBox.setVisibility(View.VISIBLE);
							AsyncTask<String, Void, String> replyLoadTask = new ReplyLoadTask(
									replyAdapter, getActivity());
							replyLoadTask.execute(AppConfig.baseUrl
									+ "api/GetReplyDataNew?pageid=0&itemnum=4&appid="
									+ AppConfig.appId + "&userid="
									+ AppConfig.userId + "&quesid="
									+ questions.get(questionIndex).getQuestionId());
						}
					}
				}else{//多选题或不定项选择题
					if(((RadioButton) v).isLongClickable()){
						((RadioButton) v).setLongClickable(false);
						((RadioButton) v).setButtonDrawable(normalRadioDrawables[1]);
						((RadioButton) v).setTextColor(textColor);
					}else{
						((RadioButton) v).setLongClickable(true);
						((RadioButton) v).setButtonDrawable(selectedRadioDrawables[1]);
						((RadioButton) v).setTextColor(getResources().getColor(R.color.font_color_blue));
					}
				}
			}
		});
		
		// Option C, digit 3, follows the same rules as option A.
		lableButton[2].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(questions.get(questionIndex).answered){
					return;
				}
				if (qtype != 3 && qtype != 4) {
					// 设定为已作答，不再回退
					questions.get(questionIndex).answered = true;
					questions.get(questionIndex).selectedAnswer = 3;
					saveAnswer(questions.get(questionIndex).tableName,3, questions.get(questionIndex).getRowId());

					if (answer == 3) {
						lableButton[2].setButtonDrawable(R.drawable.btn_radio_y);
						lableButton[2].setTextColor(getResources().getColor(R.color.font_color_green));
						((Page_Topic) getActivity()).sendLoadMessage();
					} else {
						lableButton[2].setButtonDrawable(R.drawable.btn_radio_n);
						lableButton[2].setTextColor(getResources().getColor(R.color.font_color_red));
						if (((Page_Topic) getActivity()).payFlagCount >= ((Page_Topic) getActivity()).freeLimit && !paidApp) {
							showToast("需要开启VIP权限后才能查看答案解析！");
						} else {
							explainBox.setVisibility(View.VISIBLE);
							AsyncTask<String, Void, String> replyLoadTask = new ReplyLoadTask(
									replyAdapter, getActivity());
							replyLoadTask.execute(AppConfig.baseUrl
									+ "api/GetReplyDataNew?pageid=0&itemnum=4&appid="
									+ AppConfig.appId + "&userid="
									+ AppConfig.userId + "&quesid="
									+ questions.get(questionIndex).getQuestionId());
						}
					}
				}else{//多选题或不定项选择题
					if(((RadioButton) v).isLongClickable()){
						((RadioButton) v).setLongClickable(false);
						((RadioButton) v).setButtonDrawable(normalRadioDrawables[2]);
						((RadioButton) v).setTextColor(textColor);
					}else{
						((RadioButton) v).setLongClickable(true);
						((RadioButton) v).setButtonDrawable(selectedRadioDrawables[2]);
						((RadioButton) v).setTextColor(getResources().getColor(R.color.font_color_blue));
					}
				}
			}
		});
		
		// Option D, digit 4, follows the same rules as option A.
		lableButton[3].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(questions.get(questionIndex).answered){
					return;
				}
				if (qtype != 3 && qtype != 4) {
					// 设定为已作答，不再回退
					questions.get(questionIndex).answered = true;
					questions.get(questionIndex).selectedAnswer = 4;
					saveAnswer(questions.get(questionIndex).tableName,4, questions.get(questionIndex).getRowId());
					
					if (answer == 4) {
						lableButton[3].setButtonDrawable(R.drawable.btn_radio_y);
						lableButton[3].setTextColor(getResources().getColor(R.color.font_color_green));
						((Page_Topic) getActivity()).sendLoadMessage();
					} else {
						lableButton[3].setButtonDrawable(R.drawable.btn_radio_n);
						lableButton[3].setTextColor(getResources().getColor(R.color.font_color_red));
						if (((Page_Topic) getActivity()).payFlagCount >= ((Page_Topic) getActivity()).freeLimit && !paidApp) {
							showToast("需要开启VIP权限后才能查看答案解析！");
						} else {
							explainBox.setVisibility(View.VISIBLE);
							AsyncTask<String, Void, String> replyLoadTask = new ReplyLoadTask(
									replyAdapter, getActivity());
							replyLoadTask.execute(AppConfig.baseUrl
									+ "api/GetReplyDataNew?pageid=0&itemnum=4&appid="
									+ AppConfig.appId + "&userid="
									+ AppConfig.userId + "&quesid="
									+ questions.get(questionIndex).getQuestionId());
						}
					}
				}else{//多选题或不定项选择题
					if(((RadioButton) v).isLongClickable()){
						((RadioButton) v).setLongClickable(false);
						((RadioButton) v).setButtonDrawable(normalRadioDrawables[3]);
						((RadioButton) v).setTextColor(textColor);
					}else{
						((RadioButton) v).setLongClickable(true);
						((RadioButton) v).setButtonDrawable(selectedRadioDrawables[3]);
						((RadioButton) v).setTextColor(getResources().getColor(R.color.font_color_blue));
					}
				}
			}
		});
		
		// Option E, digit 5, follows the same rules as option A.
		lableButton[4].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(questions.get(questionIndex).answered){
					return;
				}
				if (qtype != 3 && qtype != 4) {
					// 设定为已作答，不再回退
					questions.get(questionIndex).answered = true;
					questions.get(questionIndex).selectedAnswer = 5;
					saveAnswer(questions.get(questionIndex).tableName,5, questions.get(questionIndex).getRowId());
					if (answer == 5) {
						lableButton[4].setButtonDrawable(R.drawable.btn_radio_y);
						lableButton[4].setTextColor(getResources().getColor(R.color.font_color_green));
						((Page_Topic) getActivity()).sendLoadMessage();
					} else {
						lableButton[4].setButtonDrawable(R.drawable.btn_radio_n);
						lableButton[4].setTextColor(getResources().getColor(R.color.font_color_red));
						if (((Page_Topic) getActivity()).payFlagCount >= ((Page_Topic) getActivity()).freeLimit && !paidApp) {
							showToast("需要开启VIP权限后才能查看答案解析！");
						} else {
							explainBox.setVisibility(View.VISIBLE);
							AsyncTask<String, Void, String> replyLoadTask = new ReplyLoadTask(
									replyAdapter, getActivity());
							replyLoadTask.execute(AppConfig.baseUrl
									+ "api/GetReplyDataNew?pageid=0&itemnum=4&appid="
									+ AppConfig.appId + "&userid="
									+ AppConfig.userId + "&quesid="
									+ questions.get(questionIndex).getQuestionId());
						}
					}
				}else{//多选题或不定项选择题
					if(((RadioButton) v).isLongClickable()){
						((RadioButton) v).setLongClickable(false);
						((RadioButton) v).setButtonDrawable(normalRadioDrawables[4]);
						((RadioButton) v).setTextColor(textColor);
					}else{
						((RadioButton) v).setLongClickable(true);
						((RadioButton) v).setButtonDrawable(selectedRadioDrawables[4]);
						((RadioButton) v).setTextColor(getResources().getColor(R.color.font_color_blue));
					}
				}
			}
		});
		return rootView;
	}

	// Shows a centred, focusable popup for writing a note reply. Non-empty text is posted with
	// ReplySubmitTask as the URL, question id and content, and when the task reports it has
	// submitted, the reply list is reloaded. The popup closes as soon as the task starts, not when
	// it finishes.
	@SuppressLint("InflateParams")
	public void showNoteDialog(Context mContext, View parent) {
		LayoutInflater popinflate = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = popinflate.inflate(R.layout.popup_reply, null, false);

		final PopupWindow popupwindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// 设置动画效果
		popupwindow.setAnimationStyle(R.style.PopupAnimation_menu);
		popupwindow.setBackgroundDrawable(new BitmapDrawable());
		popupwindow.showAtLocation(parent, Gravity.CENTER, 0, 0);

		final EditText contentTxt = (EditText) contentView
				.findViewById(R.id.contentTxt);
		contentTxt.setHint("请输入笔记内容");
		Button btnOk = (Button) contentView.findViewById(R.id.btnOk);

		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String content = contentTxt.getText().toString();
				// Empty text keeps the popup open and shows a toast.
				if (content != null && content.length() >= 1) {
					// 将数据发送到网站
					ReplySubmitTask replySubmitTask = new ReplySubmitTask(getActivity(),
							new ReplySubmitTask.OnSubmitListener() {
								@Override
								public void onSubmitted() {
									// 回复列表
									AsyncTask<String, Void, String> replyLoadTask = new ReplyLoadTask(
											replyAdapter, getActivity());
									// This reload asks for five items, one more than the loads on
									// the question page.
									replyLoadTask
											.execute(AppConfig.baseUrl + "api/GetReplyDataNew?pageid=0&itemnum=5&appid="
													+ AppConfig.appId + "&userid="
													+ AppConfig.userId + "&quesid="
													+ questions.get(questionIndex).getQuestionId());
								}
							});
					String nodes[] = { AppConfig.baseUrl + "api/PostReply",
							questions.get(questionIndex).getQuestionId() + "", content };
					replySubmitTask.execute(nodes);
					popupwindow.dismiss();
				} else {
					showToast("内容不能为空！");
				}
			}
		});

		ImageButton btnCheck = (ImageButton) contentView.findViewById(R.id.check);
		// The tag tracks the checkbox state, starting as checked. The global includeContact flag
		// changes only when the box is toggled.
		btnCheck.setTag("checked");
		btnCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ImageButton btn = (ImageButton) v;
				// The tag, not the image, decides the next state, so it must stay in step with the
				// icon set in each branch.
				if (btn.getTag().equals("checked")) {
					btn.setImageResource(R.drawable.box_unchecked);
					btn.setTag("unchecked");
					AppConfig.includeContact = "0";
				} else {
					btn.setImageResource(R.drawable.box_checked);
					btn.setTag("checked");
					AppConfig.includeContact = "1";
				}
			}
		});
	}

	// Sets one size on the stem, the five options and the explanation. With modify set to 1, it
	// also stores the size in AppConfig and in the "fontsize" preference. onCreateView passes 0,
	// so there it only applies the current setting.
	@SuppressLint("InflateParams")
	private void applyTextSize(float size,int modify){
		((TextView) rootView.findViewById(R.id.question)).setTextSize(size);
		((TextView) rootView.findViewById(R.id.radioButtonA)).setTextSize(size);
		((TextView) rootView.findViewById(R.id.radioButtonB)).setTextSize(size);
		((TextView) rootView.findViewById(R.id.radioButtonC)).setTextSize(size);
		((TextView) rootView.findViewById(R.id.radioButtonD)).setTextSize(size);
		((TextView) rootView.findViewById(R.id.radioButtonE)).setTextSize(size);
		((TextView) rootView.findViewById(R.id.explan)).setTextSize(size);
		if(modify==1){
			//生成并更新配置文件
		    AppConfig.fontSize=size;
			SharedPreferences settings = getActivity().getSharedPreferences("myflag", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat("fontsize", AppConfig.fontSize);
			editor.commit();
		}
	}
	
	// Writes answer into the myanswer column of the row in tableName whose id equals rowId, and
	// returns true when at least one row changed. The in-memory myAnswer updated first belongs to
	// the current question, not to rowId. A null database returns false and changes nothing.
	public boolean saveAnswer(String tableName,int answer,int rowId){
		SQLiteDatabase db=((Page_Topic) getActivity()).getDb();
		if(db == null){return false;}
		questions.get(questionIndex).setMyAnswer(answer);
		ContentValues cv=new ContentValues();
		cv.put("myanswer", answer);
		// rowId is an int concatenated into the clause, so no bind arguments are passed.
		String whereClause = "id="+rowId;
		String[] whereArgs = null;
		int ret=-1;

		ret=db.update(tableName, cv, whereClause, whereArgs);
		
		// The update result is the count of matched rows, so 0 means no row with that id exists in
		// the table.
		if(ret>0){
			return true;
		}else{
			return false;
		}
	}
	
	// Shows a centred popup for reporting an error in this question. A non-empty description is
	// sent with ErrorReportTask as the URL, question id, text, and the device serial joined with
	// the optional contact field. The popup closes right after the task starts.
	@SuppressLint("InflateParams")
	public void showErrorDialog(Context mContext, View parent) {
		LayoutInflater popinflate = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = popinflate.inflate(R.layout.popup_jiucuo, null, false);

		final PopupWindow popupwindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// 设置动画效果
		popupwindow.setAnimationStyle(R.style.PopupAnimation_menu);

		popupwindow.setBackgroundDrawable(new BitmapDrawable());
		popupwindow.showAtLocation(parent, Gravity.CENTER, 0, 0);

		final EditText contentTxt = (EditText) contentView
				.findViewById(R.id.contentTxt);
		final EditText contact = (EditText) contentView.findViewById(R.id.contact);
		contentTxt.setHint("请说明错误的地方，谢谢！");
		Button btnOk = (Button) contentView.findViewById(R.id.btnOk);

		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String errstr = contentTxt.getText().toString();
				if (errstr != null && errstr.length() >= 1) {
					String contos = contact.getText().toString();
					contos = (contos == null ? "" : contos);
					// The device serial always leads the contact field, so a report carries it
					// even when the contact box is left empty.
					String au=AppConfig.getDeviceSn(getActivity());
					// 将数据发送到网站
					String nodes[] = { AppConfig.baseUrl + "api/PostJiucuo",
							questions.get(questionIndex).getQuestionId() + "", errstr,
							au + "： " + contos };
					new ErrorReportTask(getActivity()).execute(nodes);
					popupwindow.dismiss();
				} else {
					showToast("内容不能为空！");
				}
			}
		});
		TextView title = (TextView) contentView.findViewById(R.id.title);
		// The title numbers the question by its list position plus one, which may differ from the
		// getNumber value shown in the stem.
		title.setText("纠错：第" + (questionIndex + 1) + "题");
	}
}
