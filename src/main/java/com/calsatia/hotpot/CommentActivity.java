/*
 * Shows one feedback form as a list of rows, collects the answers, and sends them with an optional
 * branch and photo. onCreate reads the launch extras (a form index, or branch JSON) and starts
 * ConnectApi "load", which builds FormStructure rows off the UI thread and sizes answer to one
 * slot per row. CommentAdapter draws each row by its type and writes answers into answer at the
 * row's position; clicks open choice dialogs, photo pickers or the branch list, whose results
 * return through onActivityResult. submitForm regroups the answers per form entry and starts
 * ConnectApi "submit". The rows, answer, originalStructure, mBranchId and mSelectedImageRaw are
 * shared, and answer positions only match while structure is unchanged.
 */
package com.calsatia.hotpot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentActivity extends Activity {
	
	private ListView listView;
	private CommentAdapter adapter;
	/**
	 * Rows shown by the adapter. A successful load replaces this whole list, and each position
	 * also indexes answer.
	 */
	private ArrayList<Object> structure = null;
	/**
	 * One slot per row: an Integer 0..3 for level rows and a String for multiple, free and branch
	 * rows. Null means unanswered, and header and attach slots stay null.
	 */
	private Object[] answer = null;
	/**
	 * The chosen form's JSON. submitForm reads its "form" and "branch_bind", and it is null until
	 * a load gets that far.
	 */
	private JSONObject originalStructure = null;
	/**
	 * Picks the entry of the service's comment list to show. It stays 0 when the activity is
	 * opened with branch JSON.
	 */
	private int specifyIndex = 0;
	private ProgressDialog mDialog;
	public final static int SECTION_HEADER = 0;
	public final static int SECTION_LEVEL = 1;
	public final static int SECTION_MULTIPLE = 2;
	public final static int SECTION_FREE = 3;
	public final static int SECTION_BRANCH = 4;
	public final static int SECTION_ATTACH = 5;

	/**
	 * Launch JSON when the form is opened for a branch; it is passed as is to submitComment.
	 */
	private JSONObject branchData;
	/**
	 * -1 means no branch yet. It is set from the launch JSON or from the branch picker.
	 */
	private int mBranchId;
	
	/**
	 * File the camera app writes to; onActivityResult reads the photo back from it.
	 */
	private Uri mImageUri;
	
	/**
	 * Photo sent with the submission; null means none.
	 */
	private Bitmap mSelectedImageRaw;
	/**
	 * The attach row's ImageView, captured when that row is first inflated.
	 */
	private ImageView mSelectedImage;
	
	/**
	 * Text put into the branch row at load. It is null when the category is not 1, 2, 4 or 5.
	 */
	private String branchName;
	
	private static final int IMAGE_PICKER_CAMERA = 998;
	private static final int IMAGE_PICKER_SELECT = 999;
	private static final int BRANCH_ACTIVITY = 997;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		
		mBranchId = -1;
		
		// Missing extras or bad JSON are only printed, so the form then loads entry 0 with no
		// branch.
		try {
			Bundle b = getIntent().getExtras();
			if (b.getInt("index", 0) != 0) {
				specifyIndex = b.getInt("index");
			} else {
				branchData = new JSONObject(b.getString("json"));
				// The name and id sit under branch_data.branch_data, while the category sits one
				// level up.
				String name = branchData.getJSONObject("branch_data").getJSONObject("branch_data").getString("name");
				int cat = branchData.getJSONObject("branch_data").getInt("category");
				mBranchId = branchData.getJSONObject("branch_data").getJSONObject("branch_data").getInt("id");
				switch (cat) {
					case 1:
						branchName = "HOT POT Buffet - " + name;
						break;
					case 2:
						branchName = "Didomon - " + name;
						break;
					case 4:
						branchName = "HOT POT Suki Shabu - " + name;
						break;
					case 5:
						branchName = "Signature - " + name;
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mSelectedImageRaw = null;
		// An empty list gives the adapter a count of 0 until the load finishes.
		structure = new ArrayList<Object>();
		
		adapter = new CommentAdapter();
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				// The clicked position selects both the row and its answer slot.
				FormStructure item = (FormStructure) structure.get(position);
				switch (item.type) {
					case SECTION_MULTIPLE:
						final ArrayList<String> items = item.choices;
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CommentActivity.this);
						dialogBuilder.setTitle(item.title).setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The clicked row is on screen, so its label is set directly
								// instead of notifying the adapter.
								answer[position] = items.get(which);
								ViewHolder viewHolder = (ViewHolder) view.getTag();
								viewHolder.textView.setText((String) answer[position]);
							}
						});
						dialogBuilder.create().show();
						break;
					case SECTION_ATTACH:
						final String[] secItems;
						// "Delete Photo" is offered only when a photo is held, and it is always at
						// index 2.
						if (mSelectedImageRaw != null)
							secItems = new String[]{"Take Photo", "Choose from Library", "Delete Photo"};
						else
							secItems = new String[]{"Take Photo", "Choose from Library"};
						
						AlertDialog.Builder secDialogBuilder = new AlertDialog.Builder(CommentActivity.this);
						secDialogBuilder.setTitle(item.title).setItems(secItems, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Without a camera feature, every option, including delete, opens
								// the gallery picker.
								if (getPackageManager().hasSystemFeature(
										PackageManager.FEATURE_CAMERA)) {
									switch (which) {
										case 0:
											Intent takePictureIntent = new Intent(
													MediaStore.ACTION_IMAGE_CAPTURE);
											try {
												// The camera writes the full image to this temp file
												// through EXTRA_OUTPUT. If the file can't be made, a
												// toast is shown and nothing starts.
												File photo = createTemporaryFile("picture",
														".jpg");
												mImageUri = Uri.fromFile(photo);
												takePictureIntent.putExtra(
														MediaStore.EXTRA_OUTPUT, mImageUri);
												startActivityForResult(takePictureIntent, IMAGE_PICKER_CAMERA);
											} catch (Exception e) {
												Toast.makeText(CommentActivity.this, "ไม่สามารถเปิดกล้องได้", Toast.LENGTH_SHORT).show();
											}
											break;
										case 1:
											Intent intent = new Intent(
													Intent.ACTION_PICK,
													MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
											startActivityForResult(intent, IMAGE_PICKER_SELECT);
											break;
										case 2:
											// Clearing the raw bitmap keeps the deleted photo out
											// of the submission.
											mSelectedImage.setImageResource(R.drawable.default_square);
											mSelectedImageRaw = null;
											break;
									}
								} else {
									Intent intent = new Intent(
											Intent.ACTION_PICK,
											android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									startActivityForResult(intent, IMAGE_PICKER_SELECT);
								}
							}
						});
						
						secDialogBuilder.create().show();
						break;
					case SECTION_BRANCH:
						// The chosen branch comes back in onActivityResult under BRANCH_ACTIVITY.
						Intent i = new Intent(CommentActivity.this, BranchListActivity.class);
						startActivityForResult(i, BRANCH_ACTIVITY);
						break;
				}
			}
		});
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The load starts after the adapter is attached, so onPostExecute can notify it.
		new ConnectApi().execute("load");
	}
	
	/**
	 * Creates a file in a hidden .temp folder under external storage. mkdir makes only that one
	 * level, and createTempFile puts a unique part between the prefix and the suffix.
	 */
	public static File createTemporaryFile(String part, String ext) throws Exception
	{
		File tempDir= Environment.getExternalStorageDirectory();
		tempDir=new File(tempDir.getAbsolutePath()+"/.temp/");
		if(!tempDir.exists())
		{
			tempDir.mkdir();
		}
		return File.createTempFile(part, ext, tempDir);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == IMAGE_PICKER_SELECT && resultCode == RESULT_OK) {
			// A gallery image is decoded at full size from its file path; only camera photos are
			// scaled below.
			Bitmap d = getBitmapFromCameraData(data, this);
			mSelectedImage.setImageBitmap(d);
			mSelectedImageRaw = d;
		} else if (requestCode == IMAGE_PICKER_CAMERA && resultCode == RESULT_OK) {
			// Announces the changed file before the bitmap is read back from it.
			getContentResolver().notifyChange(mImageUri, null);
			ContentResolver cr = getContentResolver();
			try {
				Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(cr, mImageUri);
				int origWidth = bitmap.getWidth();
				int origHeight = bitmap.getHeight();
				final int destWidth = 600;
				// The width is capped at 600 and the aspect ratio is kept: 1200x900 gives
				// 900*600/1200 = 450, so 600x450. Multiplying before dividing keeps integer
				// precision, and narrower images are kept as they are.
				if (origWidth > destWidth) {
					// picture is wider than we want it, we calculate its target height
					int destHeight = origHeight * destWidth / origWidth;
					// we create an scaled bitmap so it reduces the image, not just trim it
					bitmap = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, false);
				}
				mSelectedImage.setImageBitmap(bitmap);
				mSelectedImageRaw = bitmap;
			} catch (Exception e) {
				Toast.makeText(this, "เกิดข้อผิดพลาด กรุณาลองใหม่อีกครั้ง", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == BRANCH_ACTIVITY && resultCode == RESULT_OK) {
			// The type selects the same name prefixes as onCreate. A missing "id" gives 0, which
			// is not -1, so submitForm's branch check passes.
			int cat = data.getIntExtra("type", 0);
			mBranchId = data.getIntExtra("id", 0);
			switch (cat) {
				case 1:
					// Slot 1 is the branch row, because load puts the branch header at 0 and the
					// branch row at 1.
					answer[1] = "HOT POT Buffet - " + data.getStringExtra("name");
					break;
				case 2:
					answer[1] = "Didomon - " + data.getStringExtra("name");
					break;
				case 4:
					answer[1] = "HOT POT Suki Shabu - " + data.getStringExtra("name");
					break;
				case 5:
					answer[1] = "Signature - " + data.getStringExtra("name");
					break;
			}
			// Rebinds the rows so the branch row shows the new name.
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Resolves the picked content Uri to a file path through the DATA column, then decodes that
	 * file.
	 */
	public static Bitmap getBitmapFromCameraData(Intent data, Context context) {
		Uri selectedImage = data.getData();
		String[] filePathColumn = {MediaStore.Images.Media.DATA};
		Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String picturePath = cursor.getString(columnIndex);
		cursor.close();
		return BitmapFactory.decodeFile(picturePath);
	}

	@Override
	protected void onDestroy() {
		// A load or submit still running must not leave its dialog on the closed window.
		if (mDialog != null) mDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.comment, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up navigation just closes the form, and the action_settings item sends it.
		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == R.id.action_settings) {
			submitForm();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void submitForm() {
		// A form with a branch row is not sent until a branch is chosen; the others go with -1.
		if (mBranchId == -1 && originalStructure != null && originalStructure.optBoolean("branch_bind")) {
			Toast.makeText(this, "กรุณาเลือกสาขาที่คุณใช้บริการ", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// data gets one slot per form entry, and level entries get an Integer array with one
			// slot per question.
			JSONArray template = originalStructure.getJSONArray("form");
			Object[] data = new Object[template.length()];
			for (int i = 0; i < template.length(); i++) {
				JSONObject item = template.getJSONObject(i);
				if (item.getString("type").equals("level")) {
					Integer[] subLevel = new Integer[item.getJSONArray("content").length()];
					data[i] = subLevel;
				}
			}
			
			// lv1_counter is the current form entry, and lv2_counter is the question within a
			// level group.
			int lv1_counter = 0;
			int lv2_counter = 0;
			
			// The list starts with the first form header, or with a branch the branch header, the
			// branch row and that header. Starting at 1 or 3 skips them, so lv1_counter is still 0
			// for the first form entry.
			int j = 1;
			if (originalStructure.getBoolean("branch_bind")) j = 3;
			// Example: a level with 2 questions, then other, then free, gives rows 0 header, 1-2
			// level, 3 header, 4 multiple, 5 header, 6 free. From i=1 they fill data[0][0],
			// data[0][1], data[1] after the header at 3, and data[2] after the header at 5.
			for (int i = j; i < structure.size(); i++) {
				FormStructure item = (FormStructure) structure.get(i);
				if (item.type == SECTION_HEADER) {
					// header
					lv1_counter++;
					lv2_counter = 0;
				} else if (item.type == SECTION_LEVEL) {
					//level
					Object[] subLevel = (Object[]) data[lv1_counter];

					// An unanswered level or multiple row stops the whole submit through the
					// "incomplete" message caught below.
					if (answer[i] == null) throw new Exception("incomplete");

					subLevel[lv2_counter] = answer[i];
					data[lv1_counter] = subLevel;
					lv2_counter++;
				}
				else if (item.type == SECTION_MULTIPLE) {
					//multiple
					if (answer[i] == null) throw new Exception("incomplete");

					data[lv1_counter] = answer[i];
				}
				else if (item.type == SECTION_FREE) {
					// free text
					if (answer[i] == null) {
						// Free text is optional, and an empty answer is sent as "".
						data[lv1_counter] = "";
					} else {
						data[lv1_counter] = answer[i];
					}
				}
			}
			
			// From here, answer names the JSON payload, not the field.
			JSONArray answer = new JSONArray();
			for (int i = 0; i < data.length; i++) {
				// Strings come from multiple-choice and free-text answers. Everything else is a
				// level group of Integer choices 0..3.
				if (data[i].getClass() == String.class) {
					answer.put(data[i]);
				} else {
					JSONArray tmp = new JSONArray();
					Integer[] subLevel = (Integer[]) data[i];
					for (int k = 0; k < subLevel.length; k++) {
						tmp.put(subLevel[k]);
					}
					answer.put(tmp);
				}
			}
			
			// The background task adds the branch data, branch id and photo to these two arrays.
			new ConnectApi().execute("submit", template, answer);
		} catch (Exception e) {
			// Unanswered rows get their own toast, and any other failure gets the generic error.
			if ("incomplete".equals(e.getMessage())) {
				Toast.makeText(this, "กรุณาตอบแบบฟอร์มให้ครบทุกข้อ", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "เกิดข้อผิดพลาด กรุณาลองใหม่อีกครั้ง", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Held in a row view's tag: textView for multiple and branch rows, editText for free rows.
	 */
	static class ViewHolder {
		public TextView textView;
		public EditText editText;
	}

	/**
	 * One list row. type is a SECTION_ value, group is the entry's index in the form JSON, itemNo
	 * is the question's index in a level's content, and choices is set only on multiple rows.
	 */
	class FormStructure {
		public int type;
		public String title;
		public int group;
		public ArrayList<String> choices;
		public int itemNo;
	}
	
	/**
	 * The first param is "load" or "submit". "submit" also takes the template and answer
	 * JSONArrays.
	 */
	class ConnectApi extends AsyncTask<Object, Void, Boolean> {
		ProgressDialog pd = null;
		private String command = null;
		// "load" builds the rows here, off the adapter's list, which it takes in onPostExecute.
		private ArrayList<Object> structure = new ArrayList<Object>();
		
		@Override
		protected void onPreExecute() {
			// Also kept in mDialog, so onDestroy can dismiss it.
			pd = mDialog = new ProgressDialog(CommentActivity.this);
			pd.setMessage("Processing..");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// Kept so onPostExecute knows which command finished.
			command = (String) params[0];
			
			if (command.equals("load")) {
				Object raw = Service.getInstance().getComment();
				try {
					// A result that is not a JSONArray, or an index past its end, falls into the
					// catch and the load reports false.
					JSONObject modelData = ((JSONArray) raw).getJSONObject(CommentActivity.this.specifyIndex);
					CommentActivity.this.originalStructure = modelData;
					JSONArray form = modelData.getJSONArray("form");

					// The action bar title is changed on the UI thread, as Android views require.
					CommentActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							try {
								CommentActivity.this.getActionBar().setTitle(modelData.getString("name"));
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});
					
					for (int i = 0; i < form.length(); i++) {
						JSONObject item = form.getJSONObject(i);

						if (item.getString("type").equals("level")) {
							FormStructure header = new FormStructure();
							header.type = SECTION_HEADER;
							header.title = item.getString("title");
							structure.add(header);

							JSONArray content = item.getJSONArray("content");
							for (int k = 0; k < content.length(); k++) {
								FormStructure tmp = new FormStructure();
								tmp.type = SECTION_LEVEL;
								tmp.title = content.getString(k);
								tmp.group = i;
								tmp.itemNo = k;
								structure.add(tmp);
							}
						}
						else if (item.getString("type").equals("other")) {
							FormStructure header = new FormStructure();
							header.type = SECTION_HEADER;
							structure.add(header);

							FormStructure tmp = new FormStructure();
							tmp.type = SECTION_MULTIPLE;
							ArrayList<String> filter = new ArrayList<String>();
							for (int k = 0; k < item.getJSONArray("content").length(); k++) {
								filter.add(item.getJSONArray("content").getString(k));
							}

							tmp.group = i;
							tmp.title = item.getString("title");
							tmp.choices = filter;
							structure.add(tmp);
						}
						else if (item.getString("type").equals("free")) {
							FormStructure header = new FormStructure();
							header.type = SECTION_HEADER;
							header.title = item.getString("title");
							structure.add(header);

							FormStructure tmp = new FormStructure();
							tmp.type = SECTION_FREE;
							tmp.group = i;
							structure.add(tmp);
						}
					}
					
					// Header, attach row and an untitled footer follow all form rows. submitForm's
					// counter still passes their headers, but no answer rows come after them.
					if (modelData.getBoolean("allow_attach")) {
						FormStructure header = new FormStructure();
						header.type = SECTION_HEADER;
						header.title = "แนบรูปถ่าย";
						structure.add(header);
						
						FormStructure tmp = new FormStructure();
						tmp.type = SECTION_ATTACH;
						tmp.title = "กดเพื่อแนบรูปภาพ";
						structure.add(tmp);
						
						FormStructure footer = new FormStructure();
						footer.type = SECTION_HEADER;
						structure.add(footer);
					}
					
					// Both inserts go at 0 in reverse order, so the header ends up at 0 and the
					// branch row at 1.
					if (modelData.getBoolean("branch_bind")) {
						FormStructure branchInput = new FormStructure();
						branchInput.type = SECTION_BRANCH;
						branchInput.title = "สาขา";
						structure.add(0, branchInput);
						
						FormStructure header = new FormStructure();
						header.type = SECTION_HEADER;
						header.title = "สาขาที่ใช้บริการ";
						structure.add(0, header);
					}

					// Sized after every row, branch rows included, so each list position has a
					// slot.
					answer = new Object[structure.size()];
					
					if (branchName != null) {
						// Fills the branch row from the launch extras.
						answer[1] = branchName;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			} else if (command.equals("submit")) {
				JSONArray modelData = (JSONArray) params[1];
				JSONArray answer = (JSONArray) params[2];
				// The service call's result decides between the thank-you and the error toast.
				return Service.getInstance().submitComment(answer, modelData, branchData, mBranchId, mSelectedImageRaw);
			}
			// "load" reports whether the form was built; "submit" passes on the service result.
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Dismissed before either branch, whatever the result.
			pd.dismiss();
			try {
				if (command.equals("load")) {
					// Rows were built off the UI thread; the list takes them, when the whole form
					// was built, with this notify.
					if (result) CommentActivity.this.structure = structure;
					else Toast.makeText(CommentActivity.this, "เกิดข้อผิดพลาด กรุณาลองใหม่อีกครั้ง", Toast.LENGTH_SHORT).show();
					adapter.notifyDataSetChanged();
				} else {
					if (result) {
						Toast.makeText(CommentActivity.this, "ขอขอบคุณที่สละเวลาในการตอบแบบสอบถาม เราจะนำข้อมูลที่ได้ไปปรับปรุงบริการให้ดียิ่งขึ้น", Toast.LENGTH_LONG).show();
						// Sent forms close the activity; on failure the answers stay for another
						// try.
						finish();
					} else {
						Toast.makeText(CommentActivity.this, "เกิดข้อผิดพลาดไม่สามารถส่งข้อมูลได้", Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Reads the activity's structure and answer directly, so calls must be followed by
	 * notifyDataSetChanged.
	 */
	class CommentAdapter extends BaseAdapter {
		private Handler handler;
		public CommentAdapter() {
			handler = new Handler();
		}

		@Override
		public int getCount() {
			return structure.size();
		}

		@Override
		public int getViewTypeCount() {
			// Matches the six SECTION_ values that getItemViewType returns, so a recycled view
			// only comes from a row of the same type.
			return 6;
		}
		
		@Override
		public int getItemViewType(int position) {
			FormStructure item = (FormStructure) structure.get(position);
			return item.type;
		}

		@Override
		public Object getItem(int position) {
			// Returns no item; the click listener reads structure itself.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			FormStructure item = (FormStructure) structure.get(position);
			
			switch (item.type) {
				case SECTION_HEADER:
					if (convertView == null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						convertView = inflater.inflate(R.layout.comment_row_header, parent, false);
					}
							
					TextView tv = (TextView) convertView.findViewById(R.id.titleLabel);
					// Untitled headers get null and show blank.
					tv.setText(item.title);
					break;
				case SECTION_BRANCH:
				case SECTION_MULTIPLE:
					TextView detailLabel;
					if (convertView == null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						convertView = inflater.inflate(R.layout.comment_row_multiple, parent, false);

						detailLabel = (TextView) convertView.findViewById(R.id.detailLabel);
						ViewHolder row = new ViewHolder();
						row.textView = detailLabel;
						// This label's tag keeps the first position it was made for and is not
						// updated on reuse.
						detailLabel.setTag(position);
						convertView.setTag(row);

						
					} else {
						ViewHolder row = (ViewHolder) convertView.getTag();
						detailLabel = row.textView;
					}
							
					TextView tv2 = (TextView) convertView.findViewById(R.id.titleLabel);
					tv2.setText(item.title);
					
					if (answer[position] == null)
						detailLabel.setText("เลือก");
					else {
						detailLabel.setText((String) answer[position]);
					}
					break;
				case SECTION_LEVEL:
					if (convertView == null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						convertView = inflater.inflate(R.layout.comment_row_choice, parent, false);
					}
							
					TextView tv3 = (TextView) convertView.findViewById(R.id.titleLabel);
					RadioGroup rg = (RadioGroup) convertView.findViewById(R.id.choice);
					// The new listener is set before check or clearCheck below, so the events they
					// fire write this row's slot, not the slot of the row the view showed before.
					rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							// A cleared group (-1) leaves the question unanswered.
							Integer choice = null;
							if (checkedId == R.id.best) {
								choice = 0;
							} else if (checkedId == R.id.good) {
								choice = 1;
							} else if (checkedId == R.id.fine) {
								choice = 2;
							} else if (checkedId == R.id.bad) {
								choice = 3;
							}
							answer[position] = choice;
						}
					});
							
					// Restores the saved choice; an unanswered row is cleared, which leaves its
					// slot null.
					if (answer[position] != null) {
						switch ((Integer) answer[position]) {
							case 0:
								rg.check(R.id.best);
								break;
							case 1:
								rg.check(R.id.good);
								break;
							case 2:
								rg.check(R.id.fine);
								break;
							case 3:
								rg.check(R.id.bad);
								break;
							default:
								rg.clearCheck();
								break;
						}
					} else {
						rg.clearCheck();
					}
					tv3.setText(item.title);
					break;
				case SECTION_FREE:
					EditText et;
					if (convertView == null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						convertView = inflater.inflate(R.layout.comment_row_other, parent, false);
						
						et = (EditText) convertView.findViewById(R.id.inputText);
						final EditText field = et;
						// Added once per inflated field; reuse only changes the tag the watcher
						// reads.
						et.addTextChangedListener(new TextWatcher() {
							
							// Writes to the position the field is bound to now, kept in its tag.
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								answer[(Integer) field.getTag()] = s.toString();
							}
							
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {
								
							}
							
							@Override
							public void afterTextChanged(Editable s) {
								
							}
						});

						ViewHolder holder = new ViewHolder();
						holder.editText = et;

						et.setTag(position);
						convertView.setTag(holder);
						
					} else {
						ViewHolder holder = (ViewHolder) convertView.getTag();
						et = holder.editText;
						// Must come before setText below, since setText fires the watcher.
						et.setTag(position);
					}
					
					// A recycled field shows this row's text, or none, not the previous row's.
					et.setText((String) answer[position]);
					break;
				case SECTION_ATTACH:
					ImageView image;
					if (convertView == null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						convertView = inflater.inflate(R.layout.comment_row_attach, parent, false);
						
						image = (ImageView) convertView.findViewById(R.id.attachImage);
						// Only a new view is captured, and the dialog's delete and
						// onActivityResult draw into it.
						mSelectedImage = image;
					} else {
						image = (ImageView) convertView.findViewById(R.id.attachImage);
					}
					
					// Without a held photo, the view keeps whatever image it already shows.
					if (mSelectedImageRaw != null) {
						image.setImageBitmap(mSelectedImageRaw);
					}
					
					TextView tv4 = (TextView) convertView.findViewById(R.id.titleLabel);
					tv4.setText(item.title);
					break;
			}
			
			return convertView;
		}
		
	}

}
