package com.landalio.mobilebuttonsdk;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import com.landalio.mobilesdk.format.FilteredValues;
import com.landalio.mobilesdk.format.HeaderArrayValues;
import com.landalio.mobilesdk.utils.Statistics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON payload of recorded key events per registered target. The lint suppression
 * covers the HashMap<Integer, ...> fields. Each tag has a fixed numeric code, written when
 * numericCodes is set, and the same number indexes the FilteredValues counters: pr 0 to prmin 3,
 * ac 4 to acmin 7, gy 8 to gymin 11, pt 12, sx 13 to sxmin 16, sy 17 to symin 20. Keep tag, code
 * and counter index in step when adding a tag.
 */
@SuppressLint("UseSparseArrays")
public class BehavioTimingFormat {

	/**
	 * The public version number for this build of the library
	 */
	public static final String VERSION = "1.9.6.0";

	/** Construct Json data to act as a Header for all of the following fields **/
	JSONObject header = createHeader();

	public static final int TYPE_KEY_DOWN = 0;
	public static final int TYPE_KEY_UP = 1;

	/*
	 * Types of input fields that can be registered: normal, anonymous and masked
	 */
	public static final String TARGET_TYPE_NORMAL = "f";
	public static final String TARGET_TYPE_ANONYMOUS = "fa";
	public static final String TARGET_TYPE_MASKED = "fm";


	/**
	 * Define if numeric codes should be rendered into json instead of the text tags
	 * Eg: if it is true then ["pt", ...] will be replaced with [12, ...]
	 */
	private boolean numericCodes = false;

	/**
	 * Flags for acceleration and gyroscope values: when set, the tag is listed under "ms"
	 * in the options and the values are left out of the single events
	 */
	protected boolean accelerationEnabled = false;
	protected boolean gyroscopeEnabled = false;

	/**
	 * Keep a map of the registered targets here. The target object contains the recorded events
	 */
	private SparseArray<TargetData> targets;
	private Set<String> targetNames;

	/**
	 * Tags that will be excluded from the final json body
	 */
	protected HashSet<String> excludedTags;

	/** Per-target counters of typed keys */
	private HashMap<Integer, TargetCounter> targetCounters;

	protected BehavioTimingFormat(){
		targets = new SparseArray<TargetData>();
		targetNames = new HashSet<String>();
		excludedTags = new HashSet<String>();
		targetCounters = new HashMap<Integer, TargetCounter>();
	}

	/**
	 * Construct Json data to act as a Header for all of the following fields
	 * @return the specified header
	 */
	private final JSONObject createHeader() {
		JSONObject h = new JSONObject();
		try {
			h.put("model", HeaderArrayValues.MODEL_STRING);
			h.put("version", VERSION);
		} catch (JSONException e) {
			//will never happen
			e.printStackTrace();
		}
		return h;
	}

	/**
	 * Creates the payload envelope for the json data
	 * @return an envelope of json
	 */
	private final JSONArray createEnvelope() {
		// The envelope is ["bi", "android", header, options]. It holds the current header object,
		// so anything put into header appears in every later payload.
		JSONArray envelope = new JSONArray();
		envelope.put("bi");
		envelope.put("android");
		envelope.put(header);
		return envelope;
	}

	/**
	 * Adds the position values for this specific event
	 *
	 * @param rd the event
	 * @param v1 the current event json array
	 */
	private void addPositionValues(TargetData.BasicTimingData rd, JSONArray v1, FilteredValues fv) {
		// A point is written when either coordinate is positive. Only an exact (0, 0) is counted
		// as zero. Other non-positive pairs are neither written nor counted.
		if ((rd.posX > 0 || rd.posY > 0) && !this.excludedTags.contains("pt")) {
			JSONArray o = new JSONArray();
			v1.put(o);
			if(this.numericCodes)
			{
				o.put(12);
			}
			else
			{
				o.put("pt");
			}
			try {
				o.put(roundValue(rd.posX));
				o.put(roundValue(rd.posY));
				o.put(roundValue(rd.xWidth));
				o.put(roundValue(rd.yWidth));
			} catch (JSONException e) {
				//will never happen
			}
		} else if (rd.posX == 0 && rd.posY == 0 && !this.excludedTags.contains("pt")) {
			fv.filteredValuesZeroValue[12]++;
		}
	}

	/**
	 * Adds the size values when only the size varies, otherwise the pressure values
	 */
	private void addPressure(TargetData.BasicTimingData rd, JSONArray v1, FilteredValues fv) {
		// Size is written under the pressure tags only when size varies and pressure does not.
		// Otherwise pressure wins whenever it has samples.
		if (rd.size.amount > 0 && rd.size.variance != 0 && rd.pressure.variance == 0 && !this.excludedTags.contains("pr"))
		{
			addSizeValues(rd, v1, fv);
		}
		else if (rd.pressure.amount > 0 && !this.excludedTags.contains("pr"))
		{
			addPressureValues(rd, v1, fv);
		}
		else if (rd.pressure.amount == 0 && !this.excludedTags.contains("pr"))
		{
			// With no pressure samples, all four pr counters rise together, even when prvar, prmax
			// or prmin is itself excluded.
			fv.filteredValuesNoValue[0]++;
			fv.filteredValuesNoValue[1]++;
			fv.filteredValuesNoValue[2]++;
			fv.filteredValuesNoValue[3]++;
		}
	}

	/**
	 * Adds the Sizes values for this specific event under the pressure tags
	 *
	 * @param rd
	 *            the event
	 * @param v1
	 *            the current event json array
	 */
	private void addSizeValues(TargetData.BasicTimingData rd, JSONArray v1, FilteredValues fv) {
		JSONArray sizeValues = new JSONArray();
		v1.put(sizeValues);
		if(this.numericCodes)
		{
			sizeValues.put(0);
		}
		else
		{
			sizeValues.put("pr");
		}
		try {
			sizeValues.put(roundValue(rd.size.average));
		} catch (JSONException e) {
			//will never happen
		}

		// Size Variance
		double value = roundValue(rd.size.variance);
		// Variance is compared after rounding, so a variance of 0.00004 becomes 0.0 and is counted
		// as zero instead of being written.
		if (value > 0 && !this.excludedTags.contains("prvar")) {
			JSONArray tpfVariance = new JSONArray();
			v1.put(tpfVariance);
			if(this.numericCodes)
			{
				tpfVariance.put(1);
			}
			else
			{
				tpfVariance.put("prvar");
			}
			try {
				tpfVariance.put(value);
			} catch (JSONException e) {
				//will never happen
			}
		} else if (value == 0 && !this.excludedTags.contains("prvar")) {
			/* count zero valued values*/
			fv.filteredValuesZeroValue[1]++;
		}

		// Sizes max
		if (rd.size.maxamount > 0 && !this.excludedTags.contains("prmax")) {
			JSONArray tpfMax = new JSONArray();
			v1.put(tpfMax);
			if(this.numericCodes)
			{
				tpfMax.put(2);
			}
			else
			{
				tpfMax.put("prmax");
			}
			try {
				tpfMax.put(roundValue(rd.size.max));
			} catch (JSONException e) {
				//will never happen
			}
		} else if (rd.size.maxamount == 0 && !this.excludedTags.contains("prmax")) {
			/* counting filtered values */
			fv.filteredValuesNoValue[2]++;
		}

		// Sizes min
		if (rd.size.minamount > 0 && !this.excludedTags.contains("prmin")) {
			JSONArray tpfMin = new JSONArray();
			v1.put(tpfMin);
			if(this.numericCodes)
			{
				tpfMin.put(3);
			}
			else
			{
				tpfMin.put("prmin");
			}
			try {
				tpfMin.put(roundValue(rd.size.min));
			} catch (JSONException e) {
				//will never happen
			}
		} else if (rd.size.minamount == 0 && !this.excludedTags.contains("prmin")) {
			/* counting filtered values */
			fv.filteredValuesNoValue[3]++;
		}
	}

	/**
	 * Adds the Pressure values for this specific event
	 *
	 * @param rd
	 *            the event
	 * @param v1
	 *            the current event json array
	 */
	private void addPressureValues(TargetData.BasicTimingData rd, JSONArray v1, FilteredValues fv) {
		JSONArray pressureValues = new JSONArray();
		v1.put(pressureValues);
		if(this.numericCodes)
		{
			pressureValues.put(0);
		}
		else
		{
			pressureValues.put("pr");
		}
		try {
			pressureValues.put(roundValue(rd.pressure.average));
		} catch (JSONException e) {
			//will never happen
		}

		// Pressure Variance
		double value = roundValue(rd.pressure.variance);
		if (value > 0 && !this.excludedTags.contains("prvar")) {
			JSONArray tpfVariance = new JSONArray();
			v1.put(tpfVariance);
			if(this.numericCodes)
			{
				tpfVariance.put(1);
			}
			else
			{
				tpfVariance.put("prvar");
			}
			try {
				tpfVariance.put(value);
			} catch (JSONException e) {
				//will never happen
			}
		} else if (value == 0 && !this.excludedTags.contains("prvar")) {
			/* count zero valued values*/
			fv.filteredValuesZeroValue[1]++;
		}

		// Pressure max
		if (rd.pressure.maxamount > 0 && !this.excludedTags.contains("prmax")) {
			JSONArray tpfMax = new JSONArray();
			v1.put(tpfMax);
			if(this.numericCodes)
			{
				tpfMax.put(2);
			}
			else
			{
				tpfMax.put("prmax");
			}
			try {
				tpfMax.put(roundValue(rd.pressure.max));
			} catch (JSONException e) {
				//will never happen
			}
		} else if (rd.pressure.maxamount == 0 && !this.excludedTags.contains("prmax")) {
			/* counting filtered values */
			fv.filteredValuesNoValue[2]++;
		}

		// Pressure min
		if (rd.pressure.minamount > 0 && !this.excludedTags.contains("prmin")) {
			JSONArray tpfMin = new JSONArray();
			v1.put(tpfMin);
			if(this.numericCodes)
			{
				tpfMin.put(3);
			}
			else
			{
				tpfMin.put("prmin");
			}
			try {
				tpfMin.put(roundValue(rd.pressure.min));
			} catch (JSONException e) {
				//will never happen
			}
		} else if (rd.pressure.minamount == 0 && !this.excludedTags.contains("prmin")) {
			/* counting filtered values */
			fv.filteredValuesNoValue[3]++;
		}
	}

	/**
	 * Adds the Shape values for this specific event
	 *
	 * @param rd
	 *            the event
	 * @param v1
	 *            the current event json array
	 */
	private void addShapeMajorValues(TargetData.BasicTimingData rd, JSONArray v1, FilteredValues fv) {
		if (rd.shapeMajor.amount > 0 && !this.excludedTags.contains("sx")) {
			JSONArray shapeMajorValues = new JSONArray();
			v1.put(shapeMajorValues);
			if(this.numericCodes)
			{
				shapeMajorValues.put(13);
			}
			else
			{
				shapeMajorValues.put("sx");
			}
			try {
				shapeMajorValues.put(roundValue(rd.shapeMajor.average));
			} catch (JSONException e) {
				//will never happen
			}

			// Shape variance
			double value = roundValue(rd.shapeMajor.variance);
			if (value > 0 && !this.excludedTags.contains("sxvar")) {
				JSONArray tpfVariance = new JSONArray();
				v1.put(tpfVariance);
				if(this.numericCodes)
				{
					tpfVariance.put(14);
				}
				else
				{
					tpfVariance.put("sxvar");
				}
				try {
					tpfVariance.put(value);
				} catch (JSONException e) {
					//will never happen
				}
			} else if (value == 0 && !this.excludedTags.contains("sxvar")) {
				/* count zero valued values*/
				fv.filteredValuesZeroValue[14]++;
			}

			// Shape max
			if (rd.shapeMajor.maxamount > 0 && !this.excludedTags.contains("sxmax")) {
				JSONArray shpeMajorMax = new JSONArray();
				v1.put(shpeMajorMax);
				if(this.numericCodes)
				{
					shpeMajorMax.put(15);
				}
				else
				{
					shpeMajorMax.put("sxmax");
				}
				try {
					shpeMajorMax.put(roundValue(rd.shapeMajor.max));
				} catch (JSONException e) {
					//will never happen
				}
			} else if (rd.shapeMajor.maxamount == 0 && !this.excludedTags.contains("sxmax")) {
				/* counting filtered values */
				fv.filteredValuesNoValue[15]++;
			}

			// Shape min
			if (rd.shapeMajor.minamount > 0 && !this.excludedTags.contains("sxmin")) {
				JSONArray shapeMajorMin = new JSONArray();
				v1.put(shapeMajorMin);
				if(this.numericCodes)
				{
					shapeMajorMin.put(16);
				}
				else
				{
					shapeMajorMin.put("sxmin");
				}
				try {
					shapeMajorMin.put(roundValue(rd.shapeMajor.min));
				} catch (JSONException e) {
					//will never happen
				}
			} else if (rd.shapeMajor.minamount == 0 && !this.excludedTags.contains("sxmin")) {
				/* counting filtered values */
				fv.filteredValuesNoValue[16]++;
			}
		} else if (rd.shapeMajor.amount == 0 && !this.excludedTags.contains("sx")) {
			// A missing major shape counts against all four sx tags, regardless of their own
			// exclusions.
			fv.filteredValuesNoValue[13]++;
			fv.filteredValuesNoValue[14]++;
			fv.filteredValuesNoValue[15]++;
			fv.filteredValuesNoValue[16]++;
		}
	}


	/**
	 * Adds the Shape values for this specific event
	 *
	 * @param rd
	 *            the event
	 * @param v1
	 *            the current event json array
	 */
	private void addShapeMinorValues(TargetData.BasicTimingData rd, JSONArray v1, FilteredValues fv) {
		if (rd.shapeMinor.amount > 0 && !this.excludedTags.contains("sy")) {
			JSONArray shapeMinorValues = new JSONArray();
			v1.put(shapeMinorValues);
			if(this.numericCodes)
			{
				shapeMinorValues.put(17);
			}
			else
			{
				shapeMinorValues.put("sy");
			}
			try {
				shapeMinorValues.put(roundValue(rd.shapeMinor.average));
			} catch (JSONException e) {
				//will never happen
			}

			double value = roundValue(rd.shapeMinor.variance);
			if (value > 0 && !this.excludedTags.contains("syvar")) {
				JSONArray tpfVariance = new JSONArray();
				v1.put(tpfVariance);
				if(this.numericCodes)
				{
					tpfVariance.put(18);
				}
				else
				{
					tpfVariance.put("syvar");
				}
				try {
					tpfVariance.put(value);
				} catch (JSONException e) {
					//will never happen
				}
			} else if (value == 0 && !this.excludedTags.contains("syvar")) {
				/* count zero valued values*/
				fv.filteredValuesZeroValue[18]++;
			}

			if (rd.shapeMinor.maxamount > 0 && !this.excludedTags.contains("symax")) {
				JSONArray shpeMajorMax = new JSONArray();
				v1.put(shpeMajorMax);
				if(this.numericCodes)
				{
					shpeMajorMax.put(19);
				}
				else
				{
					shpeMajorMax.put("symax");
				}
				try {
					shpeMajorMax.put(roundValue(rd.shapeMinor.max));
				} catch (JSONException e) {
					//will never happen
				}
			} else if (rd.shapeMinor.maxamount == 0 && !this.excludedTags.contains("symax")) {
				/* counting filtered values */
				fv.filteredValuesNoValue[19]++;
			}

			if (rd.shapeMinor.minamount > 0 && !this.excludedTags.contains("symin")) {
				JSONArray shapeMajorMin = new JSONArray();
				v1.put(shapeMajorMin);
				if(this.numericCodes)
				{
					shapeMajorMin.put(20);
				}
				else
				{
					shapeMajorMin.put("symin");
				}
				try {
					shapeMajorMin.put(roundValue(rd.shapeMinor.min));
				} catch (JSONException e) {
					//will never happen
				}
			} else if (rd.shapeMinor.minamount == 0 && !this.excludedTags.contains("symin")) {
				/* counting filtered values */
				fv.filteredValuesNoValue[20]++;
			}
		} else if (rd.shapeMinor.amount == 0 && !this.excludedTags.contains("sy")) {
			fv.filteredValuesNoValue[17]++;
			fv.filteredValuesNoValue[18]++;
			fv.filteredValuesNoValue[19]++;
			fv.filteredValuesNoValue[20]++;
		}
	}

	private void addAccelerationValues(TargetData.BasicTimingData rd, JSONArray v1, FilteredValues fv) {
		long amountX = rd.accelerationX.amount;
		long amountY = rd.accelerationY.amount;
		long amountZ = rd.accelerationZ.amount;

		// All three axes need samples. If any axis has none, the whole ac group is counted as no
		// value.
		if (amountX > 0 && amountY > 0 && amountZ > 0 && !this.excludedTags.contains("ac")) {
			JSONArray accValues = new JSONArray();
			v1.put(accValues);
			if(this.numericCodes)
			{
				accValues.put(4);
			}
			else
			{
				accValues.put("ac");
			}
			try {
				accValues.put(roundValue(rd.accelerationX.average));
				accValues.put(roundValue(rd.accelerationY.average));
				accValues.put(roundValue(rd.accelerationZ.average));
			} catch (JSONException e) {
				//will never happen
			}

			double valueX = roundValue(rd.accelerationX.variance);
			double valueY = roundValue(rd.accelerationY.variance);
			double valueZ = roundValue(rd.accelerationZ.variance);
			// The variance triple is written only when every axis rounds to a positive value.
			if (!this.excludedTags.contains("acvar") && valueX > 0 && valueY > 0 && valueZ > 0) {
				JSONArray pressureVariance = new JSONArray();
				v1.put(pressureVariance);
				if(this.numericCodes)
				{
					pressureVariance.put(5);
				}
				else
				{
					pressureVariance.put("acvar");
				}
				try {
					pressureVariance.put(valueX);
					pressureVariance.put(valueY);
					pressureVariance.put(valueZ);
				} catch (JSONException e) {
					//will never happen
				}
			}else if(!this.excludedTags.contains("acvar") && (valueX == 0 || valueY == 0 || valueZ == 0)) {
				// One zero axis is enough to count the whole triple as zero.
				fv.filteredValuesZeroValue[5]++;
			}

			if (rd.accelerationX.maxamount > 0 && rd.accelerationY.maxamount > 0 && rd.accelerationZ.maxamount > 0 && !this.excludedTags.contains("acmax")) {
				JSONArray pressureMax = new JSONArray();
				v1.put(pressureMax);
				if(this.numericCodes)
				{
					pressureMax.put(6);
				}
				else
				{
					pressureMax.put("acmax");
				}
				try {
					pressureMax.put(roundValue(rd.accelerationX.max));
					pressureMax.put(roundValue(rd.accelerationY.max));
					pressureMax.put(roundValue(rd.accelerationZ.max));
				} catch (JSONException e) {
					//will never happen
				}
			} else if ((rd.accelerationX.maxamount == 0 || rd.accelerationY.maxamount == 0 || rd.accelerationZ.maxamount == 0) && !this.excludedTags.contains("acmax")) {
				/* count filtered values */
				fv.filteredValuesNoValue[6]++;
			}

			if (rd.accelerationX.minamount > 0 && rd.accelerationY.minamount > 0 && rd.accelerationZ.minamount > 0 && !this.excludedTags.contains("acmin")) {
				JSONArray pressureMin = new JSONArray();
				v1.put(pressureMin);
				if(this.numericCodes)
				{
					pressureMin.put(7);
				}
				else
				{
					pressureMin.put("acmin");
				}
				try {
					pressureMin.put(roundValue(rd.accelerationX.min));
					pressureMin.put(roundValue(rd.accelerationY.min));
					pressureMin.put(roundValue(rd.accelerationZ.min));
				} catch (JSONException e) {
					//will never happen
				}
			} else if ((rd.accelerationX.minamount == 0 || rd.accelerationY.minamount == 0 || rd.accelerationZ.minamount == 0) && !this.excludedTags.contains("acmin")) {
				/* count filtered values */
				fv.filteredValuesNoValue[7]++;
			}
		} else if ((rd.accelerationX.amount == 0 || rd.accelerationY.amount == 0 || rd.accelerationZ.amount == 0) && !this.excludedTags.contains("ac")) {
			/* undefined values, we will count the null values per tag */
			fv.filteredValuesNoValue[4]++;
			fv.filteredValuesNoValue[5]++;
			fv.filteredValuesNoValue[6]++;
			fv.filteredValuesNoValue[7]++;
		}
	}

	private void addGyroscopeValues(TargetData.BasicTimingData rd, JSONArray v1, FilteredValues fv) {
		long amountX = rd.gyroscopeX.amount;
		long amountY = rd.gyroscopeY.amount;
		long amountZ = rd.gyroscopeZ.amount;

		// Same all-axes rule as acceleration, with the gy tags and counters 8 to 11.
		if (amountX > 0 && amountY > 0 && amountZ > 0 && !this.excludedTags.contains("gy")) {
			JSONArray accValues = new JSONArray();
			v1.put(accValues);
			if(this.numericCodes)
			{
				accValues.put(8);
			}
			else
			{
				accValues.put("gy");
			}
			try {
				accValues.put(roundValue(rd.gyroscopeX.average));
				accValues.put(roundValue(rd.gyroscopeY.average));
				accValues.put(roundValue(rd.gyroscopeZ.average));
			} catch (JSONException e) {
				//will never happen
			}

			double valueX = roundValue(rd.gyroscopeX.variance);
			double valueY = roundValue(rd.gyroscopeY.variance);
			double valueZ = roundValue(rd.gyroscopeZ.variance);
			if (!this.excludedTags.contains("gyvar") && valueX > 0 && valueY > 0 && valueZ > 0) {
				JSONArray pressureVariance = new JSONArray();
				v1.put(pressureVariance);
				if(this.numericCodes)
				{
					pressureVariance.put(9);
				}
				else
				{
					pressureVariance.put("gyvar");
				}
				try {
					pressureVariance.put(valueX);
					pressureVariance.put(valueY);
					pressureVariance.put(valueZ);
				} catch (JSONException e) {
					//will never happen
				}
			}else if(!this.excludedTags.contains("gyvar") && (valueX == 0 || valueY == 0 || valueZ == 0)) {
				fv.filteredValuesZeroValue[9]++;
			}

			if (rd.gyroscopeX.maxamount > 0 && rd.gyroscopeY.maxamount > 0 && rd.gyroscopeZ.maxamount > 0 && !this.excludedTags.contains("gymax")) {
				JSONArray pressureMax = new JSONArray();
				v1.put(pressureMax);
				if(this.numericCodes)
				{
					pressureMax.put(10);
				}
				else
				{
					pressureMax.put("gymax");
				}
				try {
					pressureMax.put(roundValue(rd.gyroscopeX.max));
					pressureMax.put(roundValue(rd.gyroscopeY.max));
					pressureMax.put(roundValue(rd.gyroscopeZ.max));
				} catch (JSONException e) {
					//will never happen
				}
			} else if ((rd.gyroscopeX.maxamount == 0 || rd.gyroscopeY.maxamount == 0 || rd.gyroscopeZ.maxamount == 0) && !this.excludedTags.contains("gymax")) {
				/* count filtered values */
				fv.filteredValuesNoValue[10]++;
			}

			if (rd.gyroscopeX.minamount > 0 && rd.gyroscopeY.minamount > 0 && rd.gyroscopeZ.minamount > 0 && !this.excludedTags.contains("gymin")) {
				JSONArray pressureMin = new JSONArray();
				v1.put(pressureMin);
				if(this.numericCodes)
				{
					pressureMin.put(11);
				}
				else
				{
					pressureMin.put("gymin");
				}
				try {
					pressureMin.put(roundValue(rd.gyroscopeX.min));
					pressureMin.put(roundValue(rd.gyroscopeY.min));
					pressureMin.put(roundValue(rd.gyroscopeZ.min));
				} catch (JSONException e) {
					//will never happen
				}
			} else if ((rd.gyroscopeX.minamount == 0 || rd.gyroscopeY.minamount == 0 || rd.gyroscopeZ.minamount == 0) && !this.excludedTags.contains("gymin")) {
				/* count filtered values */
				fv.filteredValuesNoValue[11]++;
			}
		} else if ((rd.gyroscopeX.amount == 0 || rd.gyroscopeY.amount == 0 || rd.gyroscopeZ.amount == 0) && !this.excludedTags.contains("gy")) {
			/* undefined values, we will count the null values per tag */
			fv.filteredValuesNoValue[8]++;
			fv.filteredValuesNoValue[9]++;
			fv.filteredValuesNoValue[10]++;
			fv.filteredValuesNoValue[11]++;
		}
	}

	/**
	 * Returns a double value rounded half up to 4 decimal places.
	 * NaN and infinite values give 0.
	 * @param value the value to round
	 * @return The rounded double value
	 */
	private double roundValue(double value) {
		// Non-finite input gives 0, so it lands in the zero-value counters rather than the JSON.
		double result = 0;
		if (!Double.isNaN(value) && !Double.isInfinite(value)) {
			// BigDecimal(double) takes the exact binary value, and HALF_UP applies to that. For
			// example, 0.12345678 gives 0.1235.
			BigDecimal b = new BigDecimal(value);
			b = b.setScale(4, RoundingMode.HALF_UP);
			result = b.doubleValue();
		}
		return result;
	}

	/**
	 * Set the numericCodes flag of the class.
	 *
	 * This flag is to define if numeric codes should be rendered into json instead of the text tags.
	 * Eg: if it is true then ["pt", ...] will be replaced with [12, ...]
	 * @param value the new flag value
	 */
	protected void setNumericCodes(boolean value)
	{
		this.numericCodes = value;
	}

	/**
	 * Clear all of the registered targeets
	 */
	protected void clearTargets()
	{
		// Drops registrations, names and typed counters. Excluded tags and flags are kept.
		targets = new SparseArray<TargetData>();
		targetNames = new HashSet<String>();
		targetCounters = new HashMap<Integer, TargetCounter>();
	}

	/**
	 * Reset the recorded events of all registered targets
	 */
	protected void resetTargetData()
	{
		for(int i = 0; i < targets.size(); i++)
		{
			TargetData tf = targets.valueAt(i);
			// Keeps registrations and typed counters but starts indexing from scratch. A new list
			// is assigned, so a list taken earlier keeps its events.
			tf.events = new ArrayList<TargetData.BasicTimingData>();
			tf.count = 0;
			tf.indexMap.clear();
		}
	}

	/**
	 * Clear all custom header variables
	 */
	public void clearCustomHeaderVariables(){
		// Replaces the header with a fresh one holding only model and version.
		header = createHeader();
	}

	/**
	 * Register a target with given ID and name. Registering the same name or id twice
	 * throws an IllegalArgumentException
	 *
	 * @param targetName
	 *            the name of the target field
	 * @param targetType
	 *            is the type of the target field
	 * @param id
	 *            the unique id used to reference the target in later calls
	 */
	protected void registerTarget(String targetName, String targetType, int id) {
		// The name is recorded only once the type and id checks pass, so a failed call leaves it
		// free.
		if (targetNames.contains(targetName))
		{
			throw new IllegalArgumentException("Target with name " + targetName + " is already registered. Target name must be unique");
		}

		/* Check if targetType is a valid type */
		if(!(targetType.equals(TARGET_TYPE_NORMAL) || targetType.equals(TARGET_TYPE_ANONYMOUS) || targetType.equals(TARGET_TYPE_MASKED)))
		{
			throw new IllegalArgumentException("Invalid target type "+ targetType + ". BehavioTimingFormat holds static types than can be used");
		}

		TargetData targetData = targets.get(id);
		if (targetData == null) {
			targetData = new TargetData(targetName, targetType);
			// SparseArray keeps its keys sorted, so buildPayload emits fields in ascending id
			// order, not in registration order.
			targets.append(id, targetData);
			targetNames.add(targetName);
			// Every registered id gets a typed-key counter starting at zero.
			targetCounters.put(id, new TargetCounter(targetName, 0));
		} else {
			throw new IllegalArgumentException("Target with id " + id + " is already registered");
		}
	}

	/**
	 * Add timing data for a given target field
	 *
	 * @param targetId
	 *            the target field
	 * @param type
	 *            the event type
	 * @param keyId
	 *            the key code of the event
	 * @param timeSinceLastEvent
	 *            the time from the last event up till this event
	 * @param posX
	 *            the current x value of the event
	 * @param posY
	 *            the current y value of the event
	 * @param xWidth
	 *            the x width of the event
	 * @param yWidth
	 *            the y width of the event
	 * @param unclippedPressure
	 *            the pressure statistics
	 * @param currentSize
	 *            the size statistics
	 * @param x
	 *            x acceleration statistics
	 * @param xGyro
	 *            x gyroscope statistics
	 * @param y
	 *            y acceleration statistics
	 * @param yGyro
	 *            y gyroscope statistics
	 * @param z
	 *            z acceleration statistics
	 * @param zGyro
	 *            z gyroscope statistics
	 * @param currentShapeMajor
	 *            the current shape major
	 * @param currentShapeMinor
	 *            the current shape minor
	 * @param nextFreeID
	 *            the index to use for a new key, or -1 to use the target's own counter
	 */
	protected void addTimingData(int targetId, int type, int keyId, long timeSinceLastEvent, double posX, double posY,
							  double xWidth, double yWidth, Statistics unclippedPressure, Statistics currentSize, Statistics x, Statistics xGyro, Statistics y, Statistics yGyro, Statistics z,
							  Statistics zGyro, Statistics currentShapeMajor, Statistics currentShapeMinor, int nextFreeID) {

		/* key codes 127 and -5 are not counted as typed keys */
		if(type == TYPE_KEY_UP && keyId != 127 && keyId != -5){
			// Only key-up events (type 1) count, so each typed key adds one no matter how many
			// down events it had. Ids without a counter are ignored here.
			TargetCounter targetCounter = targetCounters.get(targetId);
			if(targetCounter != null){
				targetCounter.count++;
			}
		}

		TargetData targetData = targets.get(targetId);

		if (targetData != null) {
			if(TARGET_TYPE_ANONYMOUS.equals(targetData.type) || TARGET_TYPE_MASKED.equals(targetData.type))
			{
				int index;
				try {
					// Unboxing a missing map entry throws NullPointerException, and the catch
					// below is the branch for a key that has no index yet.
					index = targetData.indexMap.get(keyId);
					if(type == TYPE_KEY_UP)
					{
						// A key up drops the mapping, so the next press of the same key gets a
						// fresh index instead of reusing this one.
						targetData.indexMap.remove(keyId);
					}
				} catch (NullPointerException e) {
					// A caller-supplied nextFreeID replaces the target's own count as the new
					// index, but count is still updated below.
					index = (nextFreeID != -1) ? nextFreeID : targetData.count;

					if(TARGET_TYPE_MASKED.equals(targetData.type))
					{
						if(keyId == 127 || keyId == -5)
						{
							// For a masked field, 127 and -5 always map to index 127.
							index = 127;
						}
						else if(keyId < 32) /* system keys + other non printable ASCII codes*/
						{
							// Codes below 32, including negative codes other than -5, pass through
							// unchanged.
							index = keyId;
						}
						else /* any other key */
						{
							// Printable keys become negative positions. With count 0, 'a' gets -1;
							// with count 1, 'b' gets -2. After a 127 brings count back to 1, the
							// next key gets -2 again.
							index = (index + 1) * -1;
						}
					}

					/* save to map */
					targetData.indexMap.put(keyId, index);

					/* update counter */
					if (keyId == 127)
					{
						// 127 steps the position back by one, but not below zero, and -5 restarts
						// it at zero. Both apply only when the key is first pressed, not on its
						// release.
						if (targetData.count > 0) {
							targetData.count--;
						}
					}
					else if (keyId == -5)
					{
						targetData.count = 0;
					}
					else
					{
						targetData.count++;
					}
				}

				/* anonymous fields mark 127 and -5 events with the types -1 (down) and -2 (up) */
				if(TARGET_TYPE_ANONYMOUS.equals(targetData.type) && (keyId == 127 || keyId == -5))
				{
					// In an anonymous field, a 127 or -5 keeps its position index as the key. For
					// example, after "ab" a 127 down is written as type -1, key 2, and its release
					// as type -2, key 2.
					if(type == TYPE_KEY_DOWN)
					{
						type = -1;
					}
					else
					{
						type = -2;
					}
					keyId = index;
				}
				else
				{
					// Both anonymous and masked fields never store the real key code, only the
					// index worked out above.
					keyId = index;
				}
			}

			TargetData.BasicTimingData basicTimingData = new TargetData.BasicTimingData(type, keyId, timeSinceLastEvent, posX, posY, xWidth, yWidth,
					unclippedPressure, currentSize, x, xGyro, y, yGyro, z, zGyro, currentShapeMajor, currentShapeMinor);

			targetData.events.add(basicTimingData);


		} else {
			// An unknown id throws NullPointerException, not IllegalArgumentException, and the
			// typed counter above has already been checked by then.
			if (targets.size() <= 0) {
				throw new NullPointerException("No targets or text fields registered");
			} else {
				throw new NullPointerException("No target is registered with id: " + targetId);
			}
		}
	}

	/**
	 * Decrements target counter, never below zero.
	 *
	 * @param targetId the counted target
	 */
	protected void decrementTargetCounter(int targetId){
		TargetCounter targetCounter = targetCounters.get(targetId);
		if(targetCounter != null){
			if(targetCounter.count > 0){
				targetCounter.count--;
			}
		}
	}

	/**
	 * Resets target counter back to zero
	 *
	 * @param targetId the counted target
	 */
	protected void resetTargetCounter(int targetId){
		TargetCounter targetCounter = targetCounters.get(targetId);
		if(targetCounter != null){
			targetCounter.count = 0;
		}
	}

	/**
	 * Resets all targets' counters back to zero
	 *
	 */
	protected void resetAllCounters(){
		Collection<TargetCounter> c = targetCounters.values();
		Iterator<TargetCounter> it = c.iterator();
		while(it.hasNext()){
			TargetCounter tc = it.next();
			tc.count = 0;
		}
	}

	/**
	 * Build the payload from the registered targets
	 * @param statistics the array appended as the last element of the payload
	 * @return json string that resembles the payload
	 */
	protected String buildPayload(JSONArray statistics)
	{
		JSONArray json = new JSONArray();

		JSONArray envelope = createEnvelope();

		JSONObject options = new JSONObject();


		JSONArray fieldValuesArray = new JSONArray();

		/* tags listed under "ms" in the options */
		JSONArray msValues = new JSONArray();

		// When a sensor is enabled, its tag goes into options "ms", and its per-event values are
		// left out below.
		if(accelerationEnabled){
			if(this.numericCodes)
			{
				msValues.put(4);
			}
			else
			{
				msValues.put("ac");
			}
		}

		if(gyroscopeEnabled){
			if(this.numericCodes)
			{
				msValues.put(8);
			}
			else
			{
				msValues.put("gy");
			}
		}

		if(msValues.length() > 0){
			try {
				options.put("ms", msValues);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// options is added now but filled with "fv" later in the loop. This works because the
		// envelope holds the same JSONObject, so later puts still show in the output.
		envelope.put(options);

		json.put(envelope);

		// Payload layout: [envelope, one [type, name, events] array per target with events,
		// statistics]. Targets without events are left out.
		int size = targets.size();
		for (int i = 0; i < size; i++) {
			TargetData targetData = targets.valueAt(i);
			if (targetData.events.size() > 0) {
				JSONArray fA = new JSONArray();
				JSONArray fieldValueA = new JSONArray();

				/* push into field */
				json.put(fA);
				fA.put(targetData.type);
				fA.put(targetData.name);
				fA.put(fieldValueA);

				/* push into field values */
				JSONArray fieldValueArray = new JSONArray();
				fieldValueArray.put(targetData.type);
				fieldValueArray.put(targetData.name);

				/* Filtered values */
				FilteredValues fv = new FilteredValues();
				/* process events */
				for (TargetData.BasicTimingData rd : targetData.events) {
					JSONArray v = new JSONArray();
					fieldValueA.put(v);
					// Each event array starts with type, key and time, followed by the tag arrays
					// in a fixed order.
					v.put(rd.type);
					v.put(rd.key);
					v.put(rd.time);
					addPositionValues(rd, v, fv);
					addPressure(rd, v, fv);
					addShapeMajorValues(rd, v, fv);
					addShapeMinorValues(rd, v, fv);
					// Acceleration and gyroscope values are added per event only when they are not
					// listed under "ms".
					if(!accelerationEnabled){
						addAccelerationValues(rd, v, fv);
					}
					if(!gyroscopeEnabled){
						addGyroscopeValues(rd, v, fv);
					}
				}

				/* count the number of events in the field */
				int eventCount = targetData.events.size();
				if(eventCount > 0){
					/* add field values to the json payload */
					JSONArray filteredValues = fv.getFilteredValuesArray(eventCount, this.numericCodes);
					try {
						// A target appears in "fv" only if it has something in one of the first
						// two filtered-value arrays. Re-putting the same fieldValuesArray just
						// replaces the key with that same array.
						if(filteredValues.getJSONArray(0).length() > 0 || filteredValues.getJSONArray(1).length() > 0){
							fieldValueArray.put(filteredValues);
							fieldValuesArray.put(fieldValueArray);
							/* create "fv" tag at options */
							options.put("fv", fieldValuesArray);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// statistics is always the last element, even when no target has events.
		json.put(statistics);

		return json.toString();
	}

	/**
	 * Per-target recording state. Equality and hash use the name alone. count is the next position
	 * for anonymous and masked fields, and indexMap maps a key code to its index while that key is
	 * held down.
	 */
	private static class TargetData {

		private final String name;
		private final String type;
		List<BasicTimingData> events;
		int count = 0;
		HashMap<Integer, Integer> indexMap = new HashMap<Integer, Integer>();

		public TargetData(String targetName, String targetType) {
			this.name = targetName;
			this.type = targetType;
			this.events = new ArrayList<BasicTimingData>();
		}

		@Override
		public int hashCode() {
			return this.name.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			TargetData fd = ((TargetData) o);
			if (this.name.equals(fd.name)) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Holds the timing data of a single event
		 *
		 */
		public static class BasicTimingData {

			private int type;
			private int key;
			private long time;
			private double posX;
			private double posY;
			private double xWidth;
			private double yWidth;
			private Statistics pressure;
			private Statistics size;
			private Statistics accelerationX;
			private Statistics gyroscopeX;
			private Statistics accelerationY;
			private Statistics gyroscopeY;
			private Statistics accelerationZ;
			private Statistics gyroscopeZ;
			private Statistics shapeMajor;
			private Statistics shapeMinor;

			public BasicTimingData(int type, int key, long time, double x, double y, double xwidth, double ywidth,
					Statistics pressure, Statistics size, Statistics ax, Statistics gx, Statistics ay, Statistics gy, Statistics az,
					Statistics gz, Statistics shapeMajor, Statistics shapeMinor) {
				this.type = type;
				this.key = key;
				this.time = time;
				this.posX = x;
				this.posY = y;
				this.xWidth = xwidth;
				this.yWidth = ywidth;
				this.pressure = pressure;
				this.size = size;

				this.accelerationX = ax;
				this.gyroscopeX = gx;
				this.accelerationY = ay;
				this.gyroscopeY = gy;
				this.accelerationZ = az;
				this.gyroscopeZ = gz;

				this.shapeMajor = shapeMajor;
				this.shapeMinor = shapeMinor;
			}
		}
	}
}
