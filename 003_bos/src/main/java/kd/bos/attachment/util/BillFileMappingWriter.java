package kd.bos.attachment.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.SyncStatus;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Keeps bos_bill_file_mapping: which bill (entity, pk) refers to which stored file. File permissions and the WPS
 * preview read it.
 */
public class BillFileMappingWriter {

	private static final String ENTITY = "bos_bill_file_mapping";

	private BillFileMappingWriter() {
	}

	/**
	 * Writes one row per attachment of a bill that is not written yet (same path, entity and bill).
	 */
	public static void syncWriteFileBillMapping(List<AttachmentInfo> infos) {
		// A null list writes nothing.
		if (infos == null) {
			return;
		}
		List<DynamicObject> rows = new ArrayList<>(infos.size());
		for (AttachmentInfo info : infos) {
			String url = AttachmentOpLogUtil.converString(info.getDownloadUrl());
			// Only file-service URLs yield their path parameter; other URLs are kept whole as the
			// path.
			String path = AttachmentOpLogUtil.getPathFromUrl(url, AttachmentOpLogUtil.getLocationTypeByUrlV1(url));
			// Without a path or an entity there is nothing to map.
			if (StringUtils.isBlank(path) || StringUtils.isBlank(info.getEntityNum())) {
				continue;
			}
			// A null bill pk is stored and matched as "".
			String billPkId = AttachmentOpLogUtil.converString(info.getBillPkId());
			QFilter[] same = {new QFilter("path", "=", path), new QFilter("entitynum", "=", info.getEntityNum()),
					new QFilter("billpkid", "=", billPkId)};
			// Existing rows are checked one by one; the new rows are saved together at the end.
			if (QueryServiceHelper.exists(ENTITY, same)) {
				continue;
			}
			DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
			row.set("path", path);
			row.set("filetype", "attach");
			row.set("filename", info.getFileName());
			row.set("entitynum", info.getEntityNum());
			row.set("appid", info.getAppId());
			row.set("billpkid", billPkId);
			row.set("attPkId", info.getAttPkId());
			// Defaults to Single when the info gives no field type.
			row.set("fieldtype", info.getFieldType() == null ? FieldType.Single.getValue() : info.getFieldType().getValue());
			row.set("syncStatus", SyncStatus.Success.getValue());
			rows.add(row);
		}
		if (!rows.isEmpty()) {
			SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Drops the rows of a stored file that is gone; type is "attach" or "image".
	 */
	public static void removeMappingRecord(String path, String type) {
		List<Object> pks = new ArrayList<>();
		QFilter[] filters = {new QFilter("path", "=", path), new QFilter("filetype", "=", type)};
		// Ids are read first and the rows deleted by primary key.
		for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id", filters)) {
			pks.add(row.getLong("id"));
		}
		ORM.create().delete(ENTITY, pks.toArray());
	}
}
