/*
 * Shows a question photo with its solutions below, paged in a ViewPager with one dot indicator per
 * page and at most five pages. onCreate builds the layout and reads the intent extras. A question
 * from history loads its image by URL and runs a SEARCH task by id. A new photo is shown from its
 * file and runs an UPLOAD task, whose returned id drives a SEARCH, then a history insert and a
 * SIGN task. Each search fills the static solutionList through parserResult, then
 * updateSolutionsView stops the loading animation and builds the pages, which read that list
 * directly by index. currentSolutionIndex is shared by the swipe listener, the next and previous
 * handlers and the indicators array.
 */
package com.evnerel.edu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evnerel.edu.task.AsyncHttpTask;
import com.evnerel.edu.task.TaskResponse;
import com.evnerel.history.HistoryDBHelper;
import com.evnerel.history.Question;
import com.evnerel.parser.SolutionList;
import com.evnerel.parser.SolutionXmlParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * The activity shows the question photo and its solutions.
 * A question opened from history is searched by its id; a new question photo is uploaded first
 * and then searched.
 */
public class SolutionsActivity extends FragmentActivity {
    private static final String TAG = "SolutionsActivity"; 
  
	private ImageView questionIV;
	private ImageView loadingIV;
	private View loadingAnimationView;
	private View noSolutionsView;
	
	private ViewPager solutionsViewPager;
	private ViewGroup solutionIndicators;
	/**
	 * One image per shown page, created by initIndicators and indexed by currentSolutionIndex; it
	 * stays null until some solutions are shown.
	 */
	ImageView[] indicators;
	private ViewGroup dragArea;
	private ViewGroup solutionsArea;
	private ImageView controlTopView;
	private ImageView controlBottomView;
	
	private String mQuestionId;
	private String mQuestionImgUrl;
	// Indicate activity starts from history.
	private boolean isFromHistory;
	
	private Uri questionImageUri;
	/**
	 * Static so the static SolutionFragment can read it. It is null until a search result parses,
	 * and it is reset to null at the start of each search.
	 */
	private static SolutionList solutionList = null;
	
	/**
	 * Kept so that a second upload request is ignored while this task is still pending or running.
	 */
	private AsyncHttpTask mUploadImgTask;
	
	/**
	 * Number of pages and indicators, from 0 to 5; it stays 0 until a search returns solutions.
	 */
	int showSolutionNum = 0;
	/**
	 * Selected page; it must stay below showSolutionNum whenever indicators is indexed with it.
	 */
	int currentSolutionIndex = 0; 
	
	/**
	 * Local file of a new question photo, read from the extras; the upload, the history image and
	 * the image browser all use it.
	 */
	private String questionPhotoPath = "";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved solution pages are not restored: they read solutionList, which the search below
        // resets, so the pages are built again when it returns.
        super.onCreate(null);
        
        initLayout();
        getParameters();
        if (isFromHistory) {
        	HomeActivity.getImageFetcher().loadImage(mQuestionImgUrl, questionIV);
        	searchSolution();
        } else {
        	questionImageUri = Uri.fromFile(new File(questionPhotoPath));
        	questionIV.setImageURI(questionImageUri);
        	uploadAndSearchSolution();
        }
        addEventHandler();
    }
	
	/**
	 * Runs a SEARCH for mQuestionId. Whether it succeeds or fails, updateSolutionsView runs
	 * afterwards, so the loading animation always stops.
	 */
	private void searchSolution() {
		// Clearing first means a failed search or a failed parse leaves the list null, so the
		// empty view shows instead of an earlier result.
		solutionList = null;
		AsyncHttpTask searchSolutionsTask 
        = new AsyncHttpTask(AsyncHttpTask.TaskType.SEARCH, new AsyncHttpTask.TaskCallback() {

			@Override
			public void processTaskResult(TaskResponse taskResponse) {
				if ("ok".equals(taskResponse.getResult())) {
					Question question = taskResponse.getQuestion();
					Log.d(TAG, "Search solutions successfully.");
					parserResult(question.getAnsString());
				} else {
					Log.d(TAG, "Search solutions failed.");
					Toast.makeText(SolutionsActivity.this, "搜索答案失败： " + taskResponse.getReason(),
							  Toast.LENGTH_LONG)
						 .show();
				}
				
				updateSolutionsView();
			}
			
		});

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("qid", mQuestionId);
        
        searchSolutionsTask.execute(params);
	}

	private void initLayout() {
		setContentView(R.layout.solutions);
		
		questionIV = (ImageView) findViewById(R.id.question_photo);
		loadingIV = (ImageView) findViewById(R.id.image_loading);
		loadingAnimationView = findViewById(R.id.loading_animation_holder);
		noSolutionsView = findViewById(R.id.no_solutions_holder);
		
		solutionsViewPager = (ViewPager) findViewById(R.id.show_solutions_pager);
		solutionIndicators = (ViewGroup) findViewById(R.id.solution_indicators);
		
		dragArea = (ViewGroup) findViewById(R.id.drag_area);
		solutionsArea = (ViewGroup) findViewById(R.id.solutions_area);
		
		controlTopView = (ImageView) findViewById(R.id.control_top);
		controlBottomView = (ImageView) findViewById(R.id.control_bottom);
		
		// Started here so the spinner shows while the upload or search is still in progress.
		startLoadingAnimation();
	}
	
	private void getParameters() {
		Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        
        isFromHistory = bundle.getBoolean("is_from_history", false);
        
        // Both history values default to an empty string when the activity is opened for a new
        // photo.
        mQuestionId = bundle.getString("history_question_id", "");
        mQuestionImgUrl = bundle.getString("history_img_url", "");
        
        // No default here, so this is null when the extra is absent; the new-photo branch builds a
        // File from it.
        questionPhotoPath = bundle.getString("questionPhotoPath");
	}
	
	private void startLoadingAnimation() {
		loadingIV.setBackgroundResource(R.drawable.loading);
		final AnimationDrawable anim = (AnimationDrawable) loadingIV.getBackground();
		
		// Posted to the view's queue so start runs once the view is attached, which an
		// AnimationDrawable started from onCreate may need.
		loadingIV.post(new Runnable() {
			
			@Override
			public void run() {
				if (anim != null) {
					anim.start();
				}
			} 
		});
	}
	
	private void stopLoadingAnimation() {
		final AnimationDrawable anim = (AnimationDrawable) loadingIV.getBackground();
		// Also posted, so it is queued after the start posted earlier; the holder is hidden at
		// once.
		loadingIV.post(new Runnable() {
			
			@Override
			public void run() {
				if (anim != null) {
					anim.stop();
				} 
			}
		});
		
		loadingAnimationView.setVisibility(View.GONE);
	}
	
	private void uploadAndSearchSolution() {
		Log.d(TAG, "uploadAndSearchSolution");
		solutionList = null;
		
		// AsyncTask instances run only once, so a FINISHED task is replaced, while a PENDING or
		// RUNNING one makes this call return without doing anything.
		if (mUploadImgTask != null) {
			AsyncTask.Status status = mUploadImgTask.getStatus();
			System.out.println("mUploadImgTask status is :" + status);
	        if (status != AsyncTask.Status.FINISHED) {
	        	System.out.println("no need to start a new task");
	        	
	        	return;
	        }
	    }
		
		mUploadImgTask = new AsyncHttpTask(AsyncHttpTask.TaskType.UPLOAD, new AsyncHttpTask.TaskCallback(){

			@Override
			public void processTaskResult(TaskResponse taskResponse) {
				if ("ok".equals(taskResponse.getResult())) {
						Log.d(TAG, "Image upload successfully.");

						// On a successful upload, the reason field carries the new question id; it
						// becomes the search qid and the history id.
						mQuestionId = taskResponse.getReason();
						
						AsyncHttpTask searchSolutionsTask 
		                = new AsyncHttpTask(AsyncHttpTask.TaskType.SEARCH, new AsyncHttpTask.TaskCallback() {
	
							@Override
							public void processTaskResult(TaskResponse taskResponse) {
								if ("ok".equals(taskResponse.getResult())) {
									Log.d(TAG, "Search solutions successfully.");
									
									Question question = taskResponse.getQuestion();

									parserResult(question.getAnsString());
								} else {
									Log.d(TAG, "Search solutions failed.");
									Toast.makeText(SolutionsActivity.this, "搜索答案失败： " + taskResponse.getReason(),
											  Toast.LENGTH_LONG)
										 .show();
								}
								
								// Runs after both a successful and a failed search; on failure
								// solutionList is still null when it is stored.
								addQuestionToHistory();
								
								updateSolutionsView();
								
								// Only the new-photo path sends SIGN, and it does so after the
								// search whatever its outcome.
								goToSign();
							}
							
						});
	
				        HashMap<String, String> params = new HashMap<String, String>();
				        params.put("qid", mQuestionId);
				        
				        searchSolutionsTask.execute(params);
				} else {
					Log.d(TAG, "Image upload failed.");
					Toast.makeText(SolutionsActivity.this, "图片上传失败：" + taskResponse.getReason(), Toast.LENGTH_LONG).show();
					// A failed upload skips the search, the history entry and SIGN; it only ends
					// the loading state and shows the empty view.
					updateSolutionsView();
				}
			}
			
		});

        // The upload sends the login type, the user id and the local photo path.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", MyApp.getInstance().getLoginType());
        params.put("id", MyApp.getInstance().getId());
        params.put("pic_path", questionPhotoPath);
        
        mUploadImgTask.execute(params);
	}
	
   /** Parse question xml string into a SolutionList object, named solutionList.
    */
   protected void parserResult(String searchResult) {
       // Used only for the log line; it stays "0" when the input is null or parsing fails.
       String resultNum = "0";
       
       SolutionXmlParser parser = new SolutionXmlParser();
       
       try {
           if (searchResult != null) {
               // If parse throws, solutionList keeps the null it was given when the search
               // started.
               solutionList = parser.parse(searchResult);
               if (solutionList != null) {
                   resultNum = "" + solutionList.size();
               }
           }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        Log.d(TAG, "SolutionsActivity parser result number : " + resultNum);
   }
   
   protected void updateSolutionsView() {
	   int maxShowNum = 5;
	   
	   stopLoadingAnimation();
	   
	   if (solutionList == null || solutionList.size() == 0) {
		   noSolutionsView.setVisibility(View.VISIBLE);
	   } else {
		   // Caps the page count, e.g. 8 solutions give 5 pages and 3 solutions give 3.
		   showSolutionNum = (solutionList.size() > maxShowNum) ? maxShowNum : solutionList.size();
		   
		   Log.d(TAG, "show solutions number: " + showSolutionNum);
		   
		   solutionsViewPager.setVisibility(View.VISIBLE);
		   setSolutionsViewPager();
		   // Indicators must exist before setCurrentSolutionIndex and before any swipe, because
		   // both index into the array.
		   initIndicators();
		   // Reset because the indicator array is new and every dot starts unselected.
		   currentSolutionIndex = 0;
		   setCurrentSolutionIndex(currentSolutionIndex);
	   }
   }
   
   protected void goToSign() {
	   AsyncHttpTask task 
       = new AsyncHttpTask(AsyncHttpTask.TaskType.SIGN, new AsyncHttpTask.TaskCallback() {

		@Override
		public void processTaskResult(TaskResponse taskResponse) {
			if ("ok".equals(taskResponse.getResult())) {
				Log.d(TAG, "Sign successfully.");
			} else {
				Log.d(TAG, "Sign failed.");
			}
		}
		
       });

       HashMap<String, String> params = new HashMap<String, String>();
       params.put("type", MyApp.getInstance().getLoginType());
       params.put("id", MyApp.getInstance().getId());
       // The date uses the device's default time zone; the SIGN result is only logged.
       DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
       params.put("date", df.format(new Date()));
       
       task.execute(params);
	}
   
   private void setSolutionsViewPager() {
	   solutionsViewPager.setAdapter(new SolutionsPagerAdapter(getSupportFragmentManager()));
	   solutionsViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			
			@Override
			public void onPageSelected(int index) {
				// A swipe unselects the old dot and selects the new one, keeping the dots in step
				// with the page.
				indicators[currentSolutionIndex].setImageResource(R.drawable.indicator_unselected);
				currentSolutionIndex = index;
				indicators[currentSolutionIndex].setImageResource(R.drawable.indicator_selected);
			}
	   });
   }
   
   private void initIndicators() {
	   indicators = new ImageView[showSolutionNum];
	   
	   // Each dot is appended to the container, one for each page.
	   for (int i = 0; i < showSolutionNum; i++) {
		   ImageView indicator = new ImageView(this);
		   
		   ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		   indicator.setLayoutParams(lParams);
		   indicator.setPadding(5, 5, 5, 5);
		   
		   indicator.setImageResource(R.drawable.indicator_unselected);
		   
		   indicators[i] = indicator;
		   
		   solutionIndicators.addView(indicator);
	   }
   }
   
   public void showNextSolution(View view) {
	   // The guard keeps the handler from touching indicators, which is still null, before any
	   // solutions are shown.
	   if (showSolutionNum > 0) {
		   indicators[currentSolutionIndex].setImageResource(R.drawable.indicator_unselected);
		   
		   // Wraps forward, e.g. with 5 pages index 4 goes to 0.
		   currentSolutionIndex = (currentSolutionIndex + 1) %  showSolutionNum;
		   
		   Log.d(TAG, "showNextSolution currentSolutionIndex:" + currentSolutionIndex);
		   
		   setCurrentSolutionIndex(currentSolutionIndex);
	   }
   }
   
   public void showPreviousSolution(View view) {
	   if (showSolutionNum > 0) {
		   indicators[currentSolutionIndex].setImageResource(R.drawable.indicator_unselected);
		   
		   // Adding showSolutionNum before subtracting keeps the value non-negative, e.g. with 5
		   // pages 0 becomes (0+5-1)%5 = 4 rather than -1.
		   currentSolutionIndex = (currentSolutionIndex + showSolutionNum - 1) %  showSolutionNum;
		
		   Log.d(TAG, "showPreviousSolution currentSolutionIndex:" + currentSolutionIndex);
		   setCurrentSolutionIndex(currentSolutionIndex);
	   }
   }
   
   private void setCurrentSolutionIndex(int index) {
	   // The caller must pass an index below showSolutionNum; the dot is marked and then the pager
	   // moves to that page.
	   indicators[index].setImageResource(R.drawable.indicator_selected);
	   
	   solutionsViewPager.setCurrentItem(index);
   }

   /*
    * Builds a history entry from the question id, the question photo and the solutions, and
    * stores it in the local history.
    */
   private void addQuestionToHistory() {
	   // Takes the first 15 characters of the id and drops each "T", so a prefix with one T gives
	   // 14 characters. The id must be at least 15 characters long, or substring throws.
	   String questionTime = mQuestionId.substring(0, 15).replace("T", "");
	   Log.d(TAG, "questionTime: " + questionTime);
	   
	   Question question = new Question();
	   question.setId(mQuestionId);
	   question.setTime(questionTime);
	   question.setQuestionImg(getQuestionImgData());
	   question.setAnsBytes(getSolutionData());
	   HistoryDBHelper.addNewQuestion(this, question);
   }
   
   /*
    * Get the data of question image
    */
   private byte[] getQuestionImgData() {
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       // Decodes the whole photo file and re-encodes it as PNG, which is lossless, so the quality
       // argument 100 has no effect.
       Bitmap questionImg = BitmapFactory.decodeFile(questionPhotoPath);
       questionImg.compress(Bitmap.CompressFormat.PNG, 100, baos);
       byte[] byteArray = baos.toByteArray();
   
       Log.d(TAG, "Question image byte size: " + byteArray.length);
       return byteArray;
   }
   
   /*
    * Get the byte data of solution, which corresponds to the question image.
    */
   private byte[] getSolutionData() {
       byte[] byteArray = null;
       
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       ObjectOutput objectOut = null;
       
       try {
           objectOut = new ObjectOutputStream(baos);
           // The whole list is stored with Java serialization, so its classes must be
           // Serializable, or writeObject throws an IOException that is caught below.
           objectOut.writeObject(solutionList);
           byteArray = baos.toByteArray();
       } catch (IOException e) {
           e.printStackTrace();
       } finally {
           // Each close runs in its own try, so a failure closing the object stream still lets the
           // byte stream close.
           try {
               if (objectOut != null) {
                   objectOut.close();
               }
           } catch (IOException e) {
               e.printStackTrace();
           }
           
           try {
               baos.close();
           } catch (IOException e) {
               e.printStackTrace();
           }
       }
       Log.d(TAG, "Question solution byte size: " + byteArray.length);
       return byteArray;
   }
	
	private void addEventHandler() {
		addDragListener();
		addImgBrowserListener();
	}
   
	public void getBack(View view) {
		finish();
	}
	
	private void addDragListener() {
		dragArea.setOnTouchListener(new View.OnTouchListener() {
			
			// The values persist across the events of a gesture: startY is set on DOWN and endY on
			// UP.
			float startX, startY, endX, endY;  
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN: { 
					      // 获取按下时的X，Y坐标  
					      startX = event.getX();  
					      startY = event.getY();
					      
					      System.out.println("SolutionsActivity ACTION_DOWN event startX: " + startX + " startY: " + startY);
					      break;  
					} 
					case MotionEvent.ACTION_MOVE: { 
						System.out.println("SolutionsActivity ACTION_MOVE event event.getX(): " + event.getX() + " event.getY(): " + event.getY());
						
						if (startY - endY > 20) {
							System.out.println("SolutionsActivity ACTION_MOVE pull up");
						}
							
						break;		
					}
					case MotionEvent.ACTION_UP: { 
						endX = event.getX(); 
						endY = event.getY();
				
						System.out.println("SolutionsActivity ACTION_UP event endX: " + endX + " endY: " + endY);
						
						// A finger that rises more than 10 pixels, e.g. startY 300 and endY 250
						// (difference 50), counts as a pull up: the solutions area fills the
						// parent over the photo, and the control icons swap.
						if (startY - endY > 10) { //上拉事件  
							System.out.println("SolutionsActivity ACTION_UP pull up");
							RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
							
							solutionsArea.setLayoutParams(lParams);
							
							controlTopView.setVisibility(View.GONE);
							controlBottomView.setVisibility(View.VISIBLE);
						} else if (startY - endY <= -10) { //下拉事件     
							System.out.println("SolutionsActivity ACTION_UP pull down");
							RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
							lParams.addRule(RelativeLayout.BELOW, R.id.question_photo);
							
							solutionsArea.setLayoutParams(lParams);
							
							controlTopView.setVisibility(View.VISIBLE);
							controlBottomView.setVisibility(View.GONE);
						} 
						break;
					} 
				}
				
				// Returning true consumes every event, which keeps the MOVE and UP events of the
				// gesture coming to this listener.
				return true;
			}
			
		});
	}
	
	private void addImgBrowserListener() {
		questionIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(SolutionsActivity.this, BrowseImageActivity.class);
				Bundle bundle = new Bundle();
				// Both the local path and the URL are passed along with the flag, so the browser
				// gets the same source choice this activity made.
				bundle.putBoolean("is_from_history", isFromHistory);
				bundle.putString("dir", questionPhotoPath);
				bundle.putString("img_url", mQuestionImgUrl);
				mIntent.putExtras(bundle);
				startActivity(mIntent);
			}
			
		});
	}
	
	/*
	 * Pages through the shown solutions.
	 */
	public  class SolutionsPagerAdapter extends FragmentPagerAdapter {
        public SolutionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment receives only its position and looks up its own content in
            // solutionList.
            Fragment fragment = new SolutionFragment();
            Bundle args = new Bundle();
            args.putInt(SolutionFragment.ARG_CURRENT_SOLUTION_INDEX, position);
            fragment.setArguments(args);
            return fragment;
        }

		@Override
		public int getCount() {
			// Tied to showSolutionNum, so no page past the fifth solution is ever requested.
			return showSolutionNum;
		}
    }
	
	/**
	 * Declared static so the fragment manager can recreate it without the activity; it reads the
	 * static solutionList instead of holding a reference to the activity.
	 */
	public static class SolutionFragment extends Fragment {
        public static final String ARG_CURRENT_SOLUTION_INDEX = "current_solution_index"; 
        
        private WebView solutionWebView;
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        	View rootView = inflater.inflate(R.layout.solution_fragment, container, false);
        	solutionWebView = (WebView) rootView.findViewById(R.id.solution_web_view);
        	initWebViewParameters();
        	
        	int index = getArguments().getInt(ARG_CURRENT_SOLUTION_INDEX);
        	
        	// Each solution entry's toString is loaded as HTML with an empty base URL; index must
        	// be below solutionList.size(), which the adapter's count ensures.
        	solutionWebView.loadDataWithBaseURL("", solutionList.get(index).toString(),  "text/html", "utf-8", "");
        	
        	return rootView;
        }
        
        private void initWebViewParameters() {
        	solutionWebView.getSettings().setJavaScriptEnabled(true);
        	
        	solutionWebView.getSettings().setSupportZoom(false);
        	solutionWebView.getSettings().setBuiltInZoomControls(false);
        	
        	// SINGLE_COLUMN fits the content to the screen width, and with zoom off the solution
        	// stays one readable column.
        	solutionWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        	solutionWebView.getSettings().setDefaultFontSize(18);
        	
        	solutionWebView.setHorizontalScrollBarEnabled(false);
        }
    }
	
}
