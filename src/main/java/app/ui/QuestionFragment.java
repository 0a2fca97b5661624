/*
 * Shows one exam question and lets the user answer it. onCreate reads the question index and the
 * show-answer flag from the arguments set by newInstance, and takes the question list from the
 * application object. onCreateView then fills in the question text, up to five options, the answer
 * and explanation panel, and the reply list. Answers are written back into the listed Question
 * objects through setUserAnswer, after which a single-choice tap or a multi-choice submit calls
 * scheduleNext on the host activity. Two popups send a note or an error report through background
 * tasks, and a sent note reloads the replies held by replyAdapter.
 */
package app.ui;

import ui.AppConfig;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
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

import com.solnerel.bbs.Page_BBSReply;
import com.solnerel.bbs.Page_Login;
import com.solnerel.data.NoScrollListView;
import com.solnerel.kaoshi.kjcj.MainApplication;
import com.solnerel.kaoshi.kjcj.Page_Exam3;
import com.solnerel.kaoshi.kjcj.R;

import model.AnswerFormatter;
import model.BbsReply;
import model.Question;
import app.payment.ErrorReportTask;
import app.util.ReplyLoadTask;
import app.util.ReplySubmitTask;
import app.util.ReplySubmitTask.OnSubmitListener;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "SimpleDateFormat", "NewApi" }) 
public class QuestionFragment extends Fragment {	
	
	// Set in onCreateView and read by applyTheme and setFontSize, so those two may only run after
	// the layout is inflated.
	public View rootView;
	// Applied only to option B's text, before its paragraph tags are rewritten.
	public AnswerFormatter htmlFormatter = new AnswerFormatter();

	// Option text colour for the current theme; set by applyTheme and reused whenever options are
	// reset to the unselected look.
	public int textColor;
	// Zero-based position in questions; displayed as questionIndex + 1, so index 0 is shown as
	// question 1.
	public int questionIndex;
	// Stays null if the application returns no list, in which case onCreateView returns the bare
	// layout.
	public List<Question> questions = null;
	// When true, every option click and the confirm button return at once, and the explanation
	// panel starts visible.
	public boolean answerShown = false;
	
	// Indexed by option position 0..4 (A..E); the reset loops walk all five entries, so this array
	// and selectedRadioDrawables must keep five entries each.
	public int[] normalRadioDrawables = { 
			R.drawable.btn_radio_nomal_a, R.drawable.btn_radio_nomal_b,
			R.drawable.btn_radio_nomal_c, R.drawable.btn_radio_nomal_d,
			R.drawable.btn_radio_nomal_e };
	
	public int[] selectedRadioDrawables = { 
			R.drawable.btn_radio_select_a, R.drawable.btn_radio_select_b,
			R.drawable.btn_radio_select_c, R.drawable.btn_radio_select_d,
			R.drawable.btn_radio_select_e };
	
	public String imageBaseUrl = AppConfig.baseUrl.replace("http://", "http://img2.");

	// Backing list for replyAdapter; ReplyLoadTask fills it through the adapter it is given.
	public List<BbsReply> replies = new ArrayList<BbsReply>();
	public BbsReplyAdapter replyAdapter = null;
	
	
	 // Wraps the HTML in a full page with a device-width, non-zoomable viewport and a style that
	 // caps images at the view width, so tables and pictures fit the WebView horizontally.
	 private String wrapHtml(String content) {
         return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:auto; height:auto;}</style></head><body>" + content + "</body></html>";
	 }
	
	// Sets night or day colours on the question, the option rows, the explanation and the reply
	// list, with rows A to E alternating two backgrounds. It stores textColor, which onCreateView
	// later reads when it resets the options.
	private void applyTheme(boolean isNightMode) {
        if (isNightMode) {
            // 夜间模式配色
        	textColor = getResources().getColor(R.color.font_color_night);
            ((TextView) rootView.findViewById(R.id.question)).setTextColor(textColor);
            ((TextView) rootView.findViewById(R.id.radioButtonA)).setTextColor(textColor);
            ((TextView) rootView.findViewById(R.id.radioButtonB)).setTextColor(textColor);
            ((TextView) rootView.findViewById(R.id.radioButtonC)).setTextColor(textColor);
            ((TextView) rootView.findViewById(R.id.radioButtonD)).setTextColor(textColor);
            ((TextView) rootView.findViewById(R.id.radioButtonE)).setTextColor(textColor);
            ((TextView) rootView.findViewById(R.id.explan)).setTextColor(textColor);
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
            // 日间模式配色
        	textColor = getResources().getColor(R.color.font_color_sunny);
            ((TextView) rootView.findViewById(R.id.question)).setTextColor(textColor);
            ((TextView) rootView.findViewById(R.id.radioButtonA)).setTextColor(textColor);
            ((TextView) rootView.findViewById(R.id.radioButtonB)).setTextColor(textColor);
            ((TextView) rootView.findViewById(R.id.radioButtonC)).setTextColor(textColor);
            ((TextView) rootView.findViewById(R.id.radioButtonD)).setTextColor(textColor);
            ((TextView) rootView.findViewById(R.id.radioButtonE)).setTextColor(textColor);
            ((TextView) rootView.findViewById(R.id.explan)).setTextColor(textColor);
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
		
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the index falls back to 1 and answers stay hidden; newInstance always
        // supplies both keys.
        questionIndex = getArguments() != null ? getArguments().getInt("pageid") : 1;
        answerShown = getArguments() != null ? getArguments().getBoolean("ifAnswer") : false;
        
        // The adapter holds the replies list itself, so tasks that update it through the adapter
        // change what the reply list shows.
        replyAdapter = new BbsReplyAdapter(this.getActivity(), replies);

        // The host activity's application must be a MainApplication, or this cast throws. Answers
        // saved later through setUserAnswer go into the Question objects of this list.
        questions = ((MainApplication) getActivity().getApplication()).getSubjects();
    }

	// The keys "pageid" and "ifAnswer" must match the ones read in onCreate. Passing values as
	// arguments rather than through a constructor lets the framework restore them when it
	// recreates the fragment.
	public static QuestionFragment newInstance(int questionNum, boolean ifAnswer) {
		QuestionFragment f = new QuestionFragment();
		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt("pageid", questionNum);
		args.putBoolean("ifAnswer", ifAnswer);
		f.setArguments(args);

		return f;
	}
	
	
	@SuppressLint("InflateParams")
	public void showReplyPopup(final Context context, View parent) {  
	    final View view = ((LayoutInflater) context  
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_reply, null, false);  
	  
	    // Focusable so the text field can take keyboard input. A background drawable is set
	    // because older PopupWindow versions need one before a touch outside the popup dismisses
	    // it.
	    final PopupWindow popup = new PopupWindow(view,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);  
	    popup.setAnimationStyle(R.style.PopupAnimation_menu);  
	    popup.setBackgroundDrawable(new BitmapDrawable());  
	    popup.showAtLocation(parent, Gravity.CENTER, 0, 0);  
	    //contentTxt,btnOk
	    final EditText contentText = (EditText) view.findViewById(R.id.contentTxt);
	    contentText.setHint("请输入笔记内容");
	    final Button ok = (Button) view.findViewById(R.id.btnOk);
	    ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String reply = contentText.getText().toString();
				// Empty text only shows a toast and leaves the popup open.
				if (reply == null || reply.length() < 1){
					showToast("内容不能为空！");
				} else {
					// Sends the question id as a string plus the note text. Once the submit
					// callback fires, it reloads the first page of five replies for this question
					// into replyAdapter.
					new ReplySubmitTask(getActivity(), new OnSubmitListener() {
							@Override
							public void onSubmitted() {
								new ReplyLoadTask(replyAdapter, getActivity())
										.execute(AppConfig.baseUrl + "api/GetReplyDataNew?pageid=0&itemnum=5&appid=" 
												+ AppConfig.appId + "&userid=" + AppConfig.userId 
												+ "&quesid=" + questions.get(questionIndex).getQuestionId());
								}	
						}).execute(AppConfig.baseUrl + "api/PostReply",
								Integer.toString(questions.get(questionIndex).getQuestionId()), 
								reply);
					// Dismissed as soon as the task starts, without waiting for its result.
					popup.dismiss();
				}	
			}
	    });
	    
	    // The tag string stores the check state and starts as "checked". The first tap therefore
	    // sets AppConfig.includeContact to "0", the next tap sets it to "1", and so on.
	    final ImageButton checkBox = (ImageButton)view.findViewById(R.id.check);
	    checkBox.setTag("checked");
	    checkBox.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ImageButton check = (ImageButton)v;
				if(check.getTag().equals("checked")) {					
					check.setImageResource(R.drawable.box_unchecked);
					check.setTag("unchecked");
					AppConfig.includeContact="0";
				}else {
					check.setImageResource(R.drawable.box_checked);
					check.setTag("checked");
					AppConfig.includeContact="1";
				}								
			}
		}
	    );	    
	}

	public void showToast(String s) {
		Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching; the container only supplies layout parameters.
		rootView = inflater.inflate(R.layout.item_topic3,container, false);
		if (questions == null)
			return rootView;
		ImageTagHandler imageTagHandler = new ImageTagHandler(getActivity());
		float fontSize = AppConfig.fontSize;
		// changeFlag 0 applies the stored size without saving it again.
		setFontSize(fontSize, 0);		
		// Must run before the option reset loop below, which reads the textColor this call sets.
		if(AppConfig.nightMode)
			applyTheme(true);
		else
			applyTheme(false);
        
		final TextView question = (TextView) rootView.findViewById(R.id.question);

		final TextView explan = (TextView) rootView.findViewById(R.id.explan);
		final LinearLayout exp = (LinearLayout) rootView.findViewById(R.id.exp);
		final TextView duoxiang = (TextView) rootView.findViewById(R.id.duoxiang);
		final Button confirmButton = (Button) rootView.findViewById(R.id.Confirm);
		((ScrollView) rootView.findViewById(R.id.SCROLL)).scrollTo(0, 0);
		final RadioButton radioButtons[] = 
				{ 	(RadioButton) rootView.findViewById(R.id.radioButtonA),
					(RadioButton) rootView.findViewById(R.id.radioButtonB), 
					(RadioButton) rootView.findViewById(R.id.radioButtonC), 
					(RadioButton) rootView.findViewById(R.id.radioButtonD), 
					(RadioButton) rootView.findViewById(R.id.radioButtonE)
					};

		// For multi-choice types, the long-clickable flag records whether an option is selected.
		// Clearing all five starts from no selection before the saved answer is decoded.
		radioButtons[0].setLongClickable(false);
		radioButtons[1].setLongClickable(false);
		radioButtons[2].setLongClickable(false);
		radioButtons[3].setLongClickable(false);
		radioButtons[4].setLongClickable(false);

		((ScrollView) rootView.findViewById(R.id.SCROLL)).scrollTo(0, 0);

		// Type codes as handled here: 1 is single choice with four or five options, 2 has two
		// fixed option texts, 3 and 4 are multi-choice with a submit button, and any other value
		// shows no options.
		final int type = questions.get(questionIndex).getType();
		// Multi-choice answers are stored as option digits in ascending order (A, C, D becomes
		// 134); single answers are 1..5, and -1 means not yet answered.
		int correctAnswer = questions.get(questionIndex).getAnswer();
		int myAnswer = questions.get(questionIndex).getUserAnswer();

		// Placeholder drawable passed to every HtmlImageLoader below.
		Drawable drawable = getResources().getDrawable(R.drawable.bg_pic_s);

		String questionText = "第" + (questionIndex + 1) + "题：" + questions.get(questionIndex).getQuestion();
		questionText = questionText.replace("http://content.example/", imageBaseUrl);
		
		WebView webview = (WebView)rootView.findViewById(R.id.webquestion);
		
		// Each branch hides the other view, so exactly one of the WebView and the TextView shows
		// the question.
		if (questionText.contains("<tr")) { //对包含表格的题目使用webview加载
			webview.setVisibility(View.VISIBLE);
			question.setVisibility(View.GONE);
			
			WebSettings settings = webview.getSettings();
			settings.setDefaultTextEncodingName("utf-8");
			// TEXT_AUTOSIZING exists from KitKat onward; older devices fall back to NORMAL.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
				settings.setLayoutAlgorithm(LayoutAlgorithm.TEXT_AUTOSIZING);
			else
				settings.setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
				
			String data = wrapHtml(questionText);
			 
			webview.loadData(data, "text/html; charset=utf-8", "utf-8");
		}else{
			webview.setVisibility(View.GONE);
			question.setVisibility(View.VISIBLE);
			
			// Puts each image on its own line, drops paragraph tags and collapses three spellings
			// of a double break into one, since Html.fromHtml adds its own spacing around
			// paragraphs.
			questionText = questionText.replace("<img", "<br><img");
			questionText = questionText.replace("<p>", "");
			questionText = questionText.replace("</p>", "");
			questionText = questionText.replace("<br /><br />", "<br>");
			questionText = questionText.replace("<br /><br>", "<br>");
			questionText = questionText.replace("<br><br />", "<br>");
			question.setText(Html.fromHtml(questionText, new HtmlImageLoader(question, drawable, 1), imageTagHandler));
		}
		String a = questions.get(questionIndex).getOptionA();
		String b = questions.get(questionIndex).getOptionB();
		String c = questions.get(questionIndex).getOptionC();
		String d = questions.get(questionIndex).getOptionD();
		String e = questions.get(questionIndex).getOptionE();

		b = htmlFormatter.format(b);
		// Replaces every tag that starts with "p" or "/p", attributes included, by a break; for
		// example "<p>x</p>" becomes "<br>x<br>".
		a = a.replaceAll("</?p[^>]*>", "<br>");
		b = b.replaceAll("</?p[^>]*>", "<br>");
		c = c.replaceAll("</?p[^>]*>", "<br>");
		d = d.replaceAll("</?p[^>]*>", "<br>");
		e = e.replaceAll("</?p[^>]*>", "<br>");

		a = a.replace("http://content.example/", imageBaseUrl);
		b = b.replace("http://content.example/", imageBaseUrl);
		c = c.replace("http://content.example/", imageBaseUrl);
		d = d.replace("http://content.example/", imageBaseUrl);
		e = e.replace("http://content.example/", imageBaseUrl);

		// The question's mode name is shown in the duoxiang header.
		String hint = questions.get(questionIndex).getModeName();

		duoxiang.setText(hint);
		LinearLayout selectA = (LinearLayout) rootView.findViewById(R.id.selectA);
		LinearLayout selectB = (LinearLayout) rootView.findViewById(R.id.selectB);
		LinearLayout selectC = (LinearLayout) rootView.findViewById(R.id.selectC);
		LinearLayout selectD = (LinearLayout) rootView.findViewById(R.id.selectD);
		LinearLayout selectE = (LinearLayout) rootView.findViewById(R.id.selectE);

		if (type == 1) {
			radioButtons[0].setText(Html.fromHtml(a,new HtmlImageLoader(radioButtons[0], drawable, 3), null));
			radioButtons[1].setText(Html.fromHtml(b,new HtmlImageLoader(radioButtons[1], drawable, 3), null));
			radioButtons[2].setText(Html.fromHtml(c,new HtmlImageLoader(radioButtons[2], drawable, 3), null));
			radioButtons[3].setText(Html.fromHtml(d,new HtmlImageLoader(radioButtons[3], drawable, 3), null));
		
			selectA.setVisibility(View.VISIBLE);
			selectB.setVisibility(View.VISIBLE);
			selectC.setVisibility(View.VISIBLE);
			selectD.setVisibility(View.VISIBLE);

			// Row E is shown only when its trimmed text is not empty.
			if (!e.trim().isEmpty()) {
				selectE.setVisibility(View.VISIBLE);
				radioButtons[4].setText(Html.fromHtml(e,
						new HtmlImageLoader(radioButtons[4], drawable, 3), null));
			} else {
				radioButtons[4].setVisibility(View.GONE);
			}

			confirmButton.setVisibility(View.GONE);
		} else if (type == 2) {
			// Type 2 ignores the option strings and uses two fixed labels on A and B.
			radioButtons[0].setText("正确");
			radioButtons[1].setText("错误");

			selectA.setVisibility(View.VISIBLE);
			selectB.setVisibility(View.VISIBLE);
			selectC.setVisibility(View.GONE);
			selectD.setVisibility(View.GONE);
			selectE.setVisibility(View.GONE);

			confirmButton.setVisibility(View.GONE);
		} else if (type == 3) {
				radioButtons[0].setText(Html.fromHtml(a,
						new HtmlImageLoader(radioButtons[0], drawable, 3), null));
				radioButtons[1].setText(Html.fromHtml(b,
						new HtmlImageLoader(radioButtons[1], drawable, 3), null));
				radioButtons[2].setText(Html.fromHtml(c,
						new HtmlImageLoader(radioButtons[2], drawable, 3), null));
				radioButtons[3].setText(Html.fromHtml(d,
						new HtmlImageLoader(radioButtons[3], drawable, 3), null));

				selectA.setVisibility(View.VISIBLE);
				selectB.setVisibility(View.VISIBLE);
				selectC.setVisibility(View.VISIBLE);
				selectD.setVisibility(View.VISIBLE);

				confirmButton.setVisibility(View.VISIBLE);
				confirmButton.setText("提交");

				if (!e.trim().isEmpty()) {
					selectE.setVisibility(View.VISIBLE);
					radioButtons[4].setText(Html.fromHtml(e,
							new HtmlImageLoader(radioButtons[4], drawable, 3), null));
				} else {
					radioButtons[4].setVisibility(View.GONE);
				}
		} else if (type == 4) {
			radioButtons[0].setText(Html.fromHtml(a,
					new HtmlImageLoader(radioButtons[0], drawable, 3), null));
			radioButtons[1].setText(Html.fromHtml(b,
					new HtmlImageLoader(radioButtons[1], drawable, 3), null));
			radioButtons[2].setText(Html.fromHtml(c,
					new HtmlImageLoader(radioButtons[2], drawable, 3), null));
			radioButtons[3].setText(Html.fromHtml(d,
					new HtmlImageLoader(radioButtons[3], drawable, 3), null));

			selectA.setVisibility(View.VISIBLE);
			selectB.setVisibility(View.VISIBLE);
			selectC.setVisibility(View.VISIBLE);
			selectD.setVisibility(View.VISIBLE);

			confirmButton.setVisibility(View.VISIBLE);
			confirmButton.setText("提交");

			if (!e.trim().isEmpty()) {
				selectE.setVisibility(View.VISIBLE);
				radioButtons[4].setText(Html.fromHtml(e,
						new HtmlImageLoader(radioButtons[4], drawable, 3), null));
			} else {
				radioButtons[4].setVisibility(View.GONE);
			}
		} else {
			// No option rows; the confirm button acts as a reveal for the reference answer.
			selectA.setVisibility(View.GONE);
			selectB.setVisibility(View.GONE);
			selectC.setVisibility(View.GONE);
			selectD.setVisibility(View.GONE);
			selectE.setVisibility(View.GONE);

			confirmButton.setVisibility(View.VISIBLE);
			confirmButton.setText("查看参考答案");
		}
		
		// Resets all five to the unselected look before the saved answer is marked, so the view
		// never keeps a stale highlight.
		for (int i = 0; i < 5; i++) {
			radioButtons[i].setButtonDrawable(normalRadioDrawables[i]);	//先将所有选项重设为初始状态按钮
			radioButtons[i].setTextColor(textColor);		
		}

		if (type == 3 || type == 4) {
			// Decoding example: 134 gives the digits [0,0,1,3,4]. The zeros are skipped, and
			// digits 1, 3 and 4 select buttons 0, 2 and 3 and set the flag that confirm reads
			// back.
			if (myAnswer != -1) {
				int[] answers = new int[5];
				answers[0] = myAnswer / 10000;
				answers[1] = myAnswer % 10000 / 1000;
				answers[2] = myAnswer % 1000 / 100;
				answers[3] = myAnswer % 100 / 10;
				answers[4] = myAnswer % 10;
				for (int i = 0; i < 5; i++) {
					if (answers[i] > 0) {
						radioButtons[answers[i] - 1].setButtonDrawable(selectedRadioDrawables[answers[i] - 1]);
						radioButtons[answers[i] - 1].setTextColor(getResources().getColor(R.color.font_color_blue));
						radioButtons[answers[i] - 1].setLongClickable(true);
					}
				}

				// The correct digits are decoded the same way and get btn_radio_y drawn over them.
				// This happens only inside the answered branch, so an unanswered multi-choice
				// question shows no correct marks.
				if(answerShown) {
					answers[0] = correctAnswer / 10000;
					answers[1] = correctAnswer % 10000 / 1000;
					answers[2] = correctAnswer % 1000 / 100;
					answers[3] = correctAnswer % 100 / 10;
					answers[4] = correctAnswer % 10;
					for (int i = 0; i < 5; i++) {
						if (answers[i] > 0) {
							radioButtons[answers[i] - 1].setButtonDrawable(R.drawable.btn_radio_y);
						}
					}
				}
			}
		} else {
			for (int i = 0; i < 5; i++) {
				// Only the option the user chose is marked, green if it equals the answer and red
				// if not. A wrong choice does not highlight the correct option here; the answer
				// text does.
				if (answerShown) {
					if (questions.get(questionIndex).getUserAnswer() == i + 1) {
						if (questions.get(questionIndex).getUserAnswer() == questions.get(questionIndex).getAnswer()) {
							radioButtons[i].setButtonDrawable(R.drawable.btn_radio_y);
							radioButtons[i].setTextColor(getResources().getColor(R.color.font_color_green));
						} else {
							radioButtons[i].setButtonDrawable(R.drawable.btn_radio_n);
							radioButtons[i].setTextColor(getResources().getColor(R.color.font_color_red));
						}
					}
				} else {
					if (questions.get(questionIndex).getUserAnswer() == i + 1) {
						radioButtons[i].setButtonDrawable(selectedRadioDrawables[i]);
						radioButtons[i].setTextColor(getResources().getColor(R.color.font_color_blue));
					}
				}
			}
		}
		
        
		// Maps each digit to its letter: 134 becomes "ACD", and an answer of 0 becomes fixed text
		// pointing to the analysis below.
		String atext = (correctAnswer + "").replace("1", "A").replace("2", "B").replace("3", "C").replace("4", "D").replace("5", "E").replace("0", "见以下分析");		
		
		String analysis = questions.get(questionIndex).getExplanation();
		// A missing or empty explanation is replaced by a sentence naming the answer letters.
		if (analysis == null || analysis.equals("")){
			analysis = "本题答案为选项" + atext + "。" ;
		}
		
		// Inline font colours fix the label and letter colours whatever the theme.
		String atxt =  "<font color=#009946>答案：</font><strong><font color=#ff8400>" + atext
					+ "</font></strong><br>"
					+ "<font color=#009946>解析：</font>" 
					+ analysis;
		atxt = atxt.replace("http://content.example/", imageBaseUrl);
		explan.setText(Html.fromHtml(atxt, new HtmlImageLoader(explan, drawable, 2), null));
		
		((NoScrollListView) rootView.findViewById(R.id.itemlist)).setAdapter(replyAdapter); 		

		if (answerShown) {
			exp.setVisibility(View.VISIBLE);
			// With answers shown, it loads the first page of four replies right away.
			new ReplyLoadTask(replyAdapter, this.getActivity()).execute(AppConfig.baseUrl + "api/GetReplyDataNew?pageid=0&itemnum=4&appid=" 
						+ AppConfig.appId + "&userid=" + AppConfig.userId
						+ "&quesid=" + questions.get(questionIndex).getQuestionId());
		} else {
			exp.setVisibility(View.GONE);
		}
		
		// The question block's background reflects its state: -1 gets the neutral drawable, a
		// mismatch the _r one and a match the _g one, each with a night variant. Multi-choice
		// answers compare as whole integers, so 13 against 134 counts as a mismatch.
		LinearLayout ques = (LinearLayout) rootView.findViewById(R.id.ques);
		if (questions.get(questionIndex).getUserAnswer() == -1){
			if(AppConfig.nightMode) 
				ques.setBackgroundResource(R.drawable.bg_table_night);
			else
				ques.setBackgroundResource(R.drawable.bg_table_w_y);
			
		}else if(questions.get(questionIndex).getAnswer() != questions.get(questionIndex).getUserAnswer()){
			if(AppConfig.nightMode)
				ques.setBackgroundResource(R.drawable.bg_table_r_night);
			else
				ques.setBackgroundResource(R.drawable.bg_table_r);

		}else if(questions.get(questionIndex).getAnswer() == questions.get(questionIndex).getUserAnswer()){			
			if(AppConfig.nightMode)
				ques.setBackgroundResource(R.drawable.bg_table_g_night);
			else 
				ques.setBackgroundResource(R.drawable.bg_table_g);
		}
		
		((Button) rootView.findViewById(R.id.btnjiucuo)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Anchored to the host activity's topbanner view, so the host layout must contain
				// that id.
				showCorrectionPopup(getActivity(), getActivity().findViewById(R.id.topbanner));
			}
		});
		
		((Button) rootView.findViewById(R.id.submitBtn)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A note needs a phone, a logged-in flag and a name other than the anonymous
				// label; otherwise the login page opens instead of the popup.
				if (AppConfig.phone == null || !AppConfig.loggedIn || AppConfig.userName.equals("匿名用户")){
					Intent intent = new Intent();
					intent.setClass(getActivity(), Page_Login.class);
					startActivity(intent);
				} else {
					showReplyPopup(getActivity(), getActivity().findViewById(R.id.topbanner));
				}					
			}
		});

		((Button) rootView.findViewById(R.id.morebbs)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();  
				Bundle bundle=new Bundle(); 
				
				// Passes the question id and a title string to the reply page.
				bundle.putInt("quesid", questions.get(questionIndex).getQuestionId());
				bundle.putInt("title", 0);
				bundle.putString("title", "考友分析");
				
				intent.putExtras(bundle);
				intent.setClass(getActivity(), Page_BBSReply.class);
				startActivity(intent);
			}
		});
		
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (answerShown)
					return;
				// Types other than 1-4 have no options: the button shows the reference answer and
				// its replies, as the shown-answer view does.
				if (type != 3 && type != 4) {
					exp.setVisibility(View.VISIBLE);
					new ReplyLoadTask(replyAdapter, getActivity()).execute(AppConfig.baseUrl + "api/GetReplyDataNew?pageid=0&itemnum=4&appid="
							+ AppConfig.appId + "&userid=" + AppConfig.userId
							+ "&quesid=" + questions.get(questionIndex).getQuestionId());
					return;
				}
				// Reads the flags in order A to E, so the digits come out ascending; A and D give
				// "14", which parses to 14, the same encoding the decoder above expects.
				String res = "";
				int count = 0;
				if (radioButtons[0].isLongClickable()) {
					res += "1";
					count++;
				}
				if (radioButtons[1].isLongClickable()) {
					res += "2";
					count++;
				}
				if (radioButtons[2].isLongClickable()) {
					res += "3";
					count++;
				}
				if (radioButtons[3].isLongClickable()) {
					res += "4";
					count++;
				}
				if (radioButtons[4].isLongClickable()) {
					res += "5";
					count++;
				}
				if (count < 1) {
					showToast("这是多选题，请选择答案后提交！");
				} else {
					// At most five digits from 1 to 5, so the value always fits in an int.
					int answer = Integer.valueOf(res);
					// Saves the answer, then hands control to the host, which must be a Page_Exam3
					// or the cast throws.
					questions.get(questionIndex).setUserAnswer(answer);
					((Page_Exam3) getActivity()).scheduleNext();
				}
			}
		});


		radioButtons[0].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (answerShown)
					return;

				// Multi-choice only toggles this option's flag, drawable and colour; nothing is
				// saved until confirm is pressed.
				if (type == 3 || type == 4) {
					boolean res = radioButtons[0].isLongClickable();
					if (res) {
						radioButtons[0].setLongClickable(false);
						radioButtons[0].setButtonDrawable(normalRadioDrawables[0]);
						radioButtons[0].setTextColor(textColor);
					} else {
						radioButtons[0].setLongClickable(true);
						radioButtons[0].setButtonDrawable(selectedRadioDrawables[0]);
						radioButtons[0].setTextColor(getResources().getColor(R.color.font_color_blue));
					}
				} else {
					// Single choice clears every highlight, stores 1, highlights this button and
					// moves on through the host.
					for (int i = 0; i < 5; i++) {
						radioButtons[i].setButtonDrawable(normalRadioDrawables[i]);
						radioButtons[i].setTextColor(textColor);
					}
					questions.get(questionIndex).setUserAnswer(1);
					RadioButton btn = (RadioButton) v;
					btn.setButtonDrawable(selectedRadioDrawables[0]);
					btn.setTextColor(getResources().getColor(R.color.font_color_blue));
					((Page_Exam3) getActivity()).scheduleNext();
				}
			}
		});

		// Same as option A, with index 1 and stored value 2.
		radioButtons[1].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (answerShown)
					return;

				if (type == 3 || type == 4) {
					boolean res = radioButtons[1].isLongClickable();
					if (res) {
						radioButtons[1].setLongClickable(false);
						radioButtons[1].setButtonDrawable(normalRadioDrawables[1]);
						radioButtons[1].setTextColor(textColor);
					} else {
						radioButtons[1].setLongClickable(true);
						radioButtons[1].setButtonDrawable(selectedRadioDrawables[1]);
						radioButtons[1].setTextColor(getResources().getColor(R.color.font_color_blue));
					}
				} else {
					for (int i = 0; i < 5; i++) {
						radioButtons[i].setButtonDrawable(normalRadioDrawables[i]);
						radioButtons[i].setTextColor(textColor);
					}
					questions.get(questionIndex).setUserAnswer(2);
					RadioButton btn = (RadioButton) v;
					btn.setButtonDrawable(selectedRadioDrawables[1]);
					btn.setTextColor(getResources().getColor(R.color.font_color_blue));
					((Page_Exam3) getActivity()).scheduleNext();
				}
			}
		});

		// Same as option A, with index 2 and stored value 3.
		radioButtons[2].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (answerShown)
					return;

				if (type == 3 || type == 4) {
					boolean res = radioButtons[2].isLongClickable();
					if (res) {
						radioButtons[2].setLongClickable(false);
						radioButtons[2].setButtonDrawable(normalRadioDrawables[2]);
						radioButtons[2].setTextColor(textColor);
					} else {
						radioButtons[2].setLongClickable(true);
						radioButtons[2].setButtonDrawable(selectedRadioDrawables[2]);
						radioButtons[2].setTextColor(getResources().getColor(R.color.font_color_blue));
					}
				} else {
					for (int i = 0; i < 5; i++) {
						radioButtons[i].setButtonDrawable(normalRadioDrawables[i]);
						radioButtons[i].setTextColor(textColor);
					}
					questions.get(questionIndex).setUserAnswer(3);
					RadioButton btn = (RadioButton) v;
					btn.setButtonDrawable(selectedRadioDrawables[2]);
					btn.setTextColor(getResources().getColor(R.color.font_color_blue));
					((Page_Exam3) getActivity()).scheduleNext();
				}
			}
		});

		// Same as option A, with index 3 and stored value 4.
		radioButtons[3].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (answerShown)
					return;

				if (type == 3 || type == 4) {
					boolean res = radioButtons[3].isLongClickable();
					if (res) {
						radioButtons[3].setLongClickable(false);
						radioButtons[3].setButtonDrawable(normalRadioDrawables[3]);
						radioButtons[3].setTextColor(textColor);
					} else {
						radioButtons[3].setLongClickable(true);
						radioButtons[3].setButtonDrawable(selectedRadioDrawables[3]);
						radioButtons[3].setTextColor(getResources().getColor(R.color.font_color_blue));
					}
				} else {
					for (int i = 0; i < 5; i++) {
						radioButtons[i].setButtonDrawable(normalRadioDrawables[i]);
						radioButtons[i].setTextColor(textColor);
					}
					questions.get(questionIndex).setUserAnswer(4);
					RadioButton btn = (RadioButton) v;
					btn.setButtonDrawable(selectedRadioDrawables[3]);
					btn.setTextColor(getResources().getColor(R.color.font_color_blue));
					((Page_Exam3) getActivity()).scheduleNext();
				}
			}
		});
		
		// Same as option A, with index 4 and stored value 5.
		radioButtons[4].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (answerShown)
					return;

				if (type == 3 || type == 4) {
					boolean res = radioButtons[4].isLongClickable();
					if (res) {
						radioButtons[4].setLongClickable(false);
						radioButtons[4].setButtonDrawable(normalRadioDrawables[4]);
						radioButtons[4].setTextColor(textColor);
					} else {
						radioButtons[4].setLongClickable(true);
						radioButtons[4].setButtonDrawable(selectedRadioDrawables[4]);
						radioButtons[4].setTextColor(getResources().getColor(R.color.font_color_blue));
					}
				} else {
					for (int i = 0; i < 5; i++) {
						radioButtons[i].setButtonDrawable(normalRadioDrawables[i]);
						radioButtons[i].setTextColor(textColor);
					}
					questions.get(questionIndex).setUserAnswer(5);
					RadioButton btn = (RadioButton) v;
					btn.setButtonDrawable(selectedRadioDrawables[4]);
					btn.setTextColor(getResources().getColor(R.color.font_color_blue));
					((Page_Exam3) getActivity()).scheduleNext();
				}
			}
		});
		
		return rootView;
	}
	

    // Applies one text size to the question, the five options and the explanation.
    @SuppressLint("InflateParams")
	private void setFontSize(float fontSize, int changeFlag) {
        ((TextView) rootView.findViewById(R.id.question)).setTextSize(fontSize);
        ((TextView) rootView.findViewById(R.id.radioButtonA)).setTextSize(fontSize);
        ((TextView) rootView.findViewById(R.id.radioButtonB)).setTextSize(fontSize);
        ((TextView) rootView.findViewById(R.id.radioButtonC)).setTextSize(fontSize);
        ((TextView) rootView.findViewById(R.id.radioButtonD)).setTextSize(fontSize);
        ((TextView) rootView.findViewById(R.id.radioButtonE)).setTextSize(fontSize);
        ((TextView) rootView.findViewById(R.id.explan)).setTextSize(fontSize);
        if (changeFlag == 1) {//changeFlag 1: also store the new font size
        	AppConfig.fontSize = fontSize;        	
       		// AppConfig.fontSize is updated as well, so views created later pick up the new size;
       		// commit writes the preference before returning.
       		SharedPreferences preferences = getActivity().getSharedPreferences("myflag",Context.MODE_PRIVATE);
       		SharedPreferences.Editor editor = preferences.edit();
       		editor.putFloat("fontsize", fontSize);
       		editor.commit();
        } 
    }
            
	@SuppressLint("InflateParams")  
	public void showCorrectionPopup(final Context context, View parent) {  
	    final View view = ((LayoutInflater) context  
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_jiucuo, null, false);  
	  
	    // Set up like the reply popup: focusable for typing, with a background so an outside touch
	    // can dismiss it.
	    final PopupWindow popup = new PopupWindow(view,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);  
	    popup.setAnimationStyle(R.style.PopupAnimation_menu);  
	    popup.setBackgroundDrawable(new BitmapDrawable());  
	    popup.showAtLocation(parent, Gravity.CENTER, 0, 0);  
	    
	    final EditText contentText = (EditText) view.findViewById(R.id.contentTxt);
	    final EditText contactText = (EditText) view.findViewById(R.id.contact);
	    contentText.setHint("请说明错误的地方，谢谢！");
	    Button ok = (Button) view.findViewById(R.id.btnOk);
	    ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String reply = contentText.getText().toString();
				if (reply == null || reply.length() < 1){
					showToast("内容不能为空！");
				}else {
					String contact = contactText.getText().toString();
					if (contact == null)
						contact = "";
					// The report names the sender by the device serial from AppConfig, followed by
					// "： " and the contact text.
					String name = AppConfig.getDeviceSn(getActivity());
					new ErrorReportTask(getActivity()).execute(AppConfig.baseUrl 
							+ "api/PostJiucuo", 
							Integer.toString(questions.get(questionIndex).getQuestionId()), 
							reply, name + "： " + contact);
					// Closed as soon as the report task starts.
					popup.dismiss();
				}	
			}
	    });
	    
	    ((TextView) view.findViewById(R.id.title)).setText("纠错：第" + (questionIndex + 1) + "题");	    
	}
	
	// Scrolls scrollView so the bottom of view lines up with its bottom edge.
	public void scrollToBottom(final View scrollView, final View view) {

		// Posting defers the scroll to a later message on this thread's looper, after the current
		// layout pass has been queued, so heights are measured by then. The Handler binds to the
		// calling thread's looper.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (scrollView == null || view == null)
					return;
				// For example, content 1200 high in a viewport 800 high gives 400; content 500
				// high gives -300, which is clamped to 0 so the view never scrolls above its top.
				int offset = view.getMeasuredHeight() - scrollView.getHeight();
				if (offset < 0) {
					offset = 0;
				}
				scrollView.scrollTo(0, offset);
			}
		});
	}	

}
