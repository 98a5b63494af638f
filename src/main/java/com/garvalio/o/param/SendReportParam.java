/*
 * Gathers every setting needed to send a report and keeps them as a fixed array of small typed
 * params. JSON reading and writing, parcelling and hashing are therefore single loops over that
 * array in one order. fromJson checks the type tag and lets each element read its own key, and the
 * getters and setters go straight to the elements. isDefinitionMissing decides from the format and
 * destination whether the list row shows the error title. Page size is stored as width and height
 * plus a portrait flag, and the orientation getters swap the two when not portrait.
 */
package com.garvalio.o.param;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannedString;
import android.text.TextUtils;

import com.garvalio.ResourceIds;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandParam;
import com.garvalio.commands.MenuSlots;
import com.garvalio.json.param.BooleanParam;
import com.garvalio.json.param.EnumParam;
import com.garvalio.json.param.IntParam;
import com.garvalio.json.param.ModelParam;
import com.garvalio.json.param.StringParam;
import com.garvalio.report.EncodingType;
import com.garvalio.report.PaperSize;
import com.garvalio.report.ReportSeparator;
import com.garvalio.export.report.ExportDestination;
import com.garvalio.export.report.ReportFormat;
import com.garvalio.text.SpannableTextKt;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters for sending a report: format, destination, file name, address, PDF page size and
 * related options. Each value is a json.param.Param that handles its own JSON key and parcel form.
 */
public class SendReportParam extends Param implements Parcelable {

	/**
	 * Passed as the items provider when the row is filled in collectInto.
	 */
	public static final CommandGroup.ItemsProvider<SendReportParam> creator = null;

	private StringParam fileName = new StringParam("fileName");
	private StringParam message = new StringParam("message");
	private StringParam sendToAddress = new StringParam("sendToAdr");
	private StringParam subjectLine = new StringParam("subjectLine");
	private BooleanParam addTimestamp = new BooleanParam("addTimestamp", false);
	private EnumParam<ReportFormat> reportType = new EnumParam<>("reportType", ReportFormat::parseFormat, ReportFormat.TXT);
	private EnumParam<ExportDestination> destination = new EnumParam<>("destination", ExportDestination.companion::parse, ExportDestination.EMAIL);
	private EnumParam<EncodingType> encoding = new EnumParam<>("encoding", EncodingType::parse, EncodingType.DEFAULT);
	private EnumParam<ReportSeparator> separator = new EnumParam<>("separator", ReportSeparator::parse, ReportSeparator.Comma);
	private ModelParam<ReportParam> reportGuid = new ModelParam<>("reportGuid", ReportParam::fromJson, ReportParam::fromParcel);
	private StringParam pdfGuid = new StringParam("pdfGuid");
	/**
	 * Page size in points defaults to the Standard paper size, and the getters below fall back to
	 * the same sizes when a value is unset.
	 */
	private IntParam pointWidth = new IntParam("ptWidth", PaperSize.Standard.widthPoints);
	private IntParam pointHeight = new IntParam("ptHeight", PaperSize.Standard.heightPoints);
	private BooleanParam portrait = new BooleanParam("portrait", true);
	private BooleanParam launchEmail = new BooleanParam("launchEmail", true);

	// The order here is the order of the values in a parcel
	private com.garvalio.json.param.Param<?>[] params = new com.garvalio.json.param.Param<?>[] { fileName, message, sendToAddress, subjectLine, addTimestamp
			, reportGuid, reportType, destination, encoding, separator, pdfGuid, pointWidth, pointHeight, portrait, launchEmail };

	public SendReportParam(boolean enabled) {
		super(CommandParam.SEND_REPORT, enabled);
	}

	public SendReportParam(boolean enabled, JSONObject json) {
		super(CommandParam.SEND_REPORT, enabled);
		// Field initializers run in textual order, so the elements above already exist when params
		// is built; moving params above them would fill the array with nulls. Each element reads
		// its own key from the JSON.
		for (com.garvalio.json.param.Param<?> p : params) {
			p.readJson(json);
		}
	}

	private SpannedString buildTitle(Context context) {
		if (isDefinitionMissing()) {
			return SpannableTextKt.errorSpanned(context.getString(ResourceIds.defineSendReport));
		} else {
			return new SpannedString(context.getString(ResourceIds.editSendReport)); 
		}
	}

	public static void appendSummary(FileOutputStream writer, int position, StringBuilder builder, List<String> children, JSONObject json) {
		builder.append(" SEND REPORT:");
		builder.append(json.optString("reportType"));
		builder.append(" to file ");
		builder.append(json.optString("fileName"));
	}
	public static void collectInto(ParamContext paramContext, Param currentParam, CommandParam template, ParamListView<SendReportParam> listView) {
		List paramItems = new ArrayList<>();
		SendReportParam existingParam = null;
		// A current param of another kind is not cast; a fresh disabled param with all defaults is
		// shown instead.
		if (currentParam != null && currentParam.getKind() == ParamKind.SEND_REPORT) {
			existingParam = (SendReportParam) currentParam;
		} else {
			existingParam = new SendReportParam(false);
		}
		paramItems.add(existingParam.makeListBoxItem(paramContext.getContext(), true));
		listView.fillItems(paramItems, noParam, MenuSlots.CLEARS_MODE, creator);
	}

	/**
	 * Only the type key is required here; every other value is left to each element's own JSON
	 * reading.
	 */
	public static SendReportParam fromJson(JSONObject json, boolean enabled) throws JSONException {
		String type = json.getString("type");
		if (!type.equals(CommandParam.SEND_REPORT.toString())) {
			throw new JSONException("SendReportParam: Type not correct " + type);
		}
		return new SendReportParam(enabled, json);
	}

	public String getPdfGuid() {
		return this.pdfGuid.getValue();
	}

	/**
	 * Portrait returns the stored height and landscape the stored width, each falling back to the
	 * Standard size when unset; with width 100 and height 200, landscape gives a page 200 wide and
	 * 100 high.
	 */
	public int getPointHeightForOrientation() {
		if (isPortrait()) {
			return pointHeight.valueOr(PaperSize.Standard.heightPoints);
		} else {
			return pointWidth.valueOr(PaperSize.Standard.widthPoints);
		}
	}

	public int getPointHeightValue() {
		return pointHeight.valueOr(PaperSize.Standard.heightPoints);
	}
	public int getPointWidthValue() {
		return pointWidth.valueOr(PaperSize.Standard.widthPoints);
	}
	/**
	 * Mirrors getPointHeightForOrientation, so the two describe the same page, with the axes
	 * swapped in landscape.
	 */
	public int getPointWidthForOrientation() {
		if (isPortrait()) {
			return pointWidth.valueOr(PaperSize.Standard.widthPoints);
		} else {
			return pointHeight.valueOr(PaperSize.Standard.heightPoints);
		}
	}
	public ExportDestination getDestination() {
		return this.destination.getValue();
	}

	/**
	 * Null when no report is chosen, otherwise the chosen report's guid.
	 */
	public String getReportGuidValue() {
		ReportParam r = getReportGuid();
		return r!=null ? r.guid : null;
	}

	public ReportParam getReportGuid() {
		return this.reportGuid.getValue();
	}

	public ReportFormat getReportType() {
		return this.reportType.getValue();
	}

	public String getSendTo() {
		return this.sendToAddress.getValue();
	}

	/**
	 * Wraps the single address as a one-element array, and keeps null as null rather than giving
	 * an empty array.
	 */
	public String[] getSendToArray() {
		if (this.sendToAddress.getValue() == null) return null;
		return new String[] {this.sendToAddress.getValue() };
	}

	public ReportSeparator getSeparator() {
		return this.separator.getValue();
	}

	public String getSubjectLine() {
		return this.subjectLine.getValue();
	}

	/**
	 * Both format and destination must be set. TXT and CSV also need a chosen report, and PDF_LIST
	 * needs a report plus width and height above zero, so PDF_LIST with width 0 counts as missing.
	 * Other formats skip the format checks.
	 */
	public boolean isDefinitionMissing() {
		if (reportType.getValue() == null
				|| destination.getValue() == null) {
			return true;
		}
		switch (reportType.getValue()) {
		case TXT:
			if (reportGuid.getValue() == null) {
				return true;
			}
			break;
		case CSV:
			if (reportGuid.getValue() == null) {
				return true;
			}
			break;
		case PDF_LIST:
			if (reportGuid.getValue() == null 
					|| pointWidth.getValue() == null 
					|| pointWidth.getValue() <= 0
					|| pointHeight.getValue() == null 
					|| pointHeight.getValue() <= 0) {
				return true;
			}
			break;
		default:
			break;
		}
		// Every format that passes the checks above reaches this point, so the file-name check
		// applies to all formats.
		switch (destination.getValue()) {
		// Only EMAIL requires a non-empty file name; null and empty both count as missing.
		case EMAIL:
			if (TextUtils.isEmpty(fileName.getValue())) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	public boolean isPortrait() {
		return portrait.getValue();
	}
	
	public void setAddTimestamp(boolean newValue) {
		this.addTimestamp.setValue(newValue);
	}

	public void setEncoding(EncodingType encodingType) {
		this.encoding.setValue(encodingType);
	}

	public void setFileName(String newValue) {
		this.fileName.setValue(newValue);
	}
	
	/**
	 * Label text and indent both follow isDefinitionMissing, as in makeListBoxItem.
	 */
	public void buildDialog(Context context, ListBoxObjectItem<SendReportParam> item) {
		item.setLabel(buildTitle(context));
		item.setIndent(getLabelRes(isDefinitionMissing()));
	}

	public void setMessage(String newValue) {
		this.message.setValue(newValue);
	}

	public void setPdfGuid(String newValue) {
		this.pdfGuid.setValue(newValue);
	}

	/**
	 * Stores the raw sizes as given; the portrait flag decides later which one acts as the width.
	 */
	public void setPointSizes(int newWidth, int newHeight) {
		this.pointWidth.setValue(newWidth);
		this.pointHeight.setValue(newHeight);
	}

	public void setPortrait(boolean newValue) {
		this.portrait.setValue(newValue);
	}

	public void setDestination(ExportDestination newValue) {
		this.destination.setValue(newValue);
	}
	
	public void setReportGuid(ReportParam newValue) {
		this.reportGuid.setValue(newValue);
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = super.toJsonBase();
		// Base fields are written first, then each element adds its own key in array order.
		for (com.garvalio.json.param.Param<?> p : params) {
			p.writeJson(json);
		}
		return json;
	}

	public void setReportType(ReportFormat newValue) {
		this.reportType.setValue(newValue);
	}

	public void setSendTo(String newValue) {
		this.sendToAddress.setValue(newValue);
	}

	public void setSeparator(ReportSeparator newValue) {
		this.separator.setValue(newValue);
	}

	public void setSubjectLine(String newValue) {
		this.subjectLine.setValue(newValue);
	}


	@Override
	public boolean equals(Object obj) {
		// Equality is judged by equal hash codes, so it covers the base state and every element in
		// params.
		return obj instanceof SendReportParam && obj.hashCode() == hashCode(); 
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Each element's hash is folded in with the factor 31 in array order, so reordering params
		// changes the hash of the same values.
		for (com.garvalio.json.param.Param<?> p : params) {
			result = result * 31 + p.hash();
		}
		return result;
	}
	

	@Override
	public String toString() {
		return "SendReportParam{" +
				"\nmFileName=" + fileName +
				"\nmMessage=" + message +
				"\nmSendTo=" + sendToAddress +
				"\nmSubjectLine=" + subjectLine +
				"\nmAddTimestamp=" + addTimestamp +
				"\nmReportType=" + reportType +
				"\nmReportDest=" + destination +
				"\nmEncodingType=" + encoding +
				"\nmSeparatorType=" + separator +
				"\nmReportParam=" + reportGuid +
				"\nmPDFGuid=" + pdfGuid +
				"\nmPointWidth=" + pointWidth +
				"\nmPointHeight=" + pointHeight +
				"\nmPortrait=" + portrait +
				"\nmLaunchEmail=" + launchEmail +
				"\n}";
	}


	@Override
	public ListBoxObjectItem<SendReportParam> makeListBoxItem(Context context, boolean enabled) {
		return makeRangeItem(enabled, buildTitle(context), getLabelRes(isDefinitionMissing()), ResourceIds.SEND_REPORT_help);
	}

	public boolean isAddTimestamp() {
		return this.addTimestamp.getValue();
	}

	public EncodingType getEncoding() {
		return this.encoding.getValue();
	}

	public String getFileName() {
		return this.fileName.getValue();
	}

	public boolean isLaunchEmail() {
		// An unset launchEmail reads as true.
		return this.launchEmail.valueOr(true);
	}

	public String getMessage() {
		return this.message.getValue();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The enabled byte leads and the elements follow; the Parcel constructor must read the
		// byte first for the elements to line up.
		dest.writeByte((byte) (getEnabled() ? 1 : 0));
		for (com.garvalio.json.param.Param<?> p : params) {
			p.writeParcel(dest);
		}
	}

	protected SendReportParam(Parcel in) {
		// Reading the byte in the super call leaves the parcel at the first element before the
		// loop starts.
		super(CommandParam.SEND_REPORT, in.readByte() == 1);
		for (com.garvalio.json.param.Param<?> p : params) {
			p.readParcel(in);
		}
	}

	public static final Parcelable.Creator<SendReportParam> CREATOR = new Parcelable.Creator<SendReportParam>() {
		@Override
		public SendReportParam createFromParcel(Parcel source) {
			return new SendReportParam(source);
		}

		@Override
		public SendReportParam[] newArray(int size) {
			return new SendReportParam[size];
		}
	};
}
