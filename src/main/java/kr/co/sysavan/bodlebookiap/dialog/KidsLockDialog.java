/*
 * Full-screen lock dialog that makes the user tap three shown digits in order before it reports
 * success. onCreate sets the layout and wires the close button and the ten number buttons.
 * pickNewCode fills expectedDigits and shows each digit as an image, and showCurrentQuestion shows
 * the word image for the digit at progress. Each press goes to onNumberPressed, which advances,
 * solves, or shakes the dialog and starts over. Every way out goes through dismiss, which hands
 * the solved flag to the listener.
 */
package kr.co.sysavan.bodlebookiap.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Random;

import kr.co.sysavan.bodlebookiap.R;

public class KidsLockDialog extends Dialog {
	
	private static final String TAG = "a";
	
	private static final int QUESTION_COUNT = 3;
	private static final int DIGIT_COUNT = 10;
	
	public interface Listener {
		void onResult(boolean pass);
	}
	
	private Listener listener;
	private ConstraintLayout dialogLayout;

	/**
	 * One digit per position, 0 to 9; progress indexes the next one to press and is only read
	 * while it is 0 to QUESTION_COUNT minus 1.
	 */
	private int[] expectedDigits = new int[QUESTION_COUNT];
	private int progress = 0;
	private boolean solved = false;

	public KidsLockDialog(Context context, Listener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.listener = listener;
	}
	
	private void setupViews() {
		dialogLayout = (ConstraintLayout)findViewById(R.id.kidslock_dialog);
		
		ImageButton closeButton = (ImageButton)findViewById(R.id.btn_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		
		// Buttons are found by the resource names number_0 to number_9, and each button's tag must
		// hold its digit as text for the parse below.
		for(int i = 0; i < DIGIT_COUNT; i++) {
			String resId = String.format("number_%d", i);
			ImageButton numButton = (ImageButton)findViewById(getContext().getResources().getIdentifier(resId, "id", getContext().getPackageName()));
			numButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int tag = Integer.parseInt(view.getTag().toString());
					onNumberPressed(tag);
				}
			});
		}

		pickNewCode();
	}
	
	/**
	 * Draws a fresh digit for the position, stores it as the expected answer and shows drawable
	 * kidslock_num_<digit>. Position 0 maps to input_number_1, 1 to input_number_2, and any other
	 * index keeps input_number_3.
	 */
	private void showDigitImage(int posIndex) {
		Random random = new Random();
		expectedDigits[posIndex] = random.nextInt(10);
		String resName = String.format("kidslock_num_%d", expectedDigits[posIndex]);
		int resId = this.getContext().getResources().getIdentifier(resName, "drawable", this.getContext().getPackageName());
		
		int imageViewRes = R.id.input_number_3;
		switch (posIndex) {
		case 0:
			imageViewRes = R.id.input_number_1;
			break;
		case 1:
			imageViewRes = R.id.input_number_2;
		}
		
		ImageView imageView = (ImageView)this.findViewById(imageViewRes);
		imageView.setImageResource(resId);
	}
	
	private void onSolved() {
		solved = true;
		
		for(int i = 0; i < DIGIT_COUNT; i++) {
			String resId = String.format("number_%d", i);
			ImageButton numButton = (ImageButton)findViewById(getContext().getResources().getIdentifier(resId, "id", getContext().getPackageName()));
			numButton.setEnabled(false);
		}

		dismiss();
		
	}
	
	private void onNumberPressed(int pressedDigit) {
		// Ignores presses after the third correct digit, since onSolved has already run.
		if (solved) return;
		
		// Example with code 4, 7, 1: pressing 4 moves progress to 1 and shows the word for 7;
		// pressing 2 then shakes the dialog, resets progress to 0 and draws a new code.
		if(expectedDigits[progress] == pressedDigit) {
			if(++progress < QUESTION_COUNT) {
				showCurrentQuestion();
			} else {
				onSolved();
			}
		} else {
			// shake animation
			shakeDialog();
			progress = 0;
			pickNewCode();
		}
	}
	
	private void shakeDialog() {
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.kidslock_shake);
		dialogLayout.startAnimation(anim);
	}

	private void pickNewCode() {
		Random random = new Random();
		for(int i = 0; i < QUESTION_COUNT; i++) {
			expectedDigits[i] = random.nextInt(10);
			showDigitImage(i);
		}

		showCurrentQuestion();
	}

	private void showCurrentQuestion() {
		String resName = String.format("kidslock_wordnum_%d", expectedDigits[progress]);
		int resId = this.getContext().getResources().getIdentifier(resName, "drawable", this.getContext().getPackageName());

		ImageView imageView = (ImageView)this.findViewById(R.id.current_question_number);
		imageView.setImageResource(resId);
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		listener.onResult(solved);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before setupViews, whose findViewById calls look in it.
		setContentView(R.layout.kidslock_dialog);
		setupViews();
	}
}
