/*
 * Resolves the watermark for a form through three layers: a local memory cache per tenant and
 * account, a distributed cache keyed by cloud, app and form ids, and finally the bos_watermark
 * table, searched from form to app to cloud to root. A non-blank license type skips all of this
 * and returns a text watermark instead. A database result, or the invisible root default when
 * nothing matches, is written to both caches. Each distributed key is also recorded in a reference
 * set, so deleteCache can later remove every key under an app, cloud or root prefix. Before a
 * result is returned, a copy is personalised with the current user's name, phone tail or job
 * number, or is rebuilt by a plugin.
 */
package kd.bos.form.watermark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.api.BizAppService;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.LoadWaterMarkInfoEventArgs;
import kd.bos.form.plugin.IWaterMarkPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.session.SystemPropertyUtils;

public class WaterMarkCache {

	private static final Log LOG = LogFactory.getLog(WaterMarkCache.class);

	/**
	 * CACHE_KEY names the distributed cache type and starts every cache key; CACHE_REF_KEY names
	 * the set that records which distributed keys exist, so that prefix deletes can find them.
	 */
	private static final String CACHE_KEY = "waterMark";
	private static final String CACHE_REF_KEY = "waterMarkRef";

	/**
	 * Ordered from lowest to highest priority; loadFromDb pairs each index with the same index in
	 * its objectIds array (rootNode, cloud, app, form).
	 */
	private static final String[] LEVELS = new String[] { "root", "cloud", "app", "object" };

	/**
	 * Values of the type field: TYPE_INVISIBLE hides the watermark, and TYPE_PLUGIN hands the
	 * building of it to the class named in the plugin JSON.
	 */
	public static final String TYPE_INVISIBLE = "0";
	public static final String TYPE_TEXT = "1";
	public static final String TYPE_PICTURE = "2";
	public static final String TYPE_UPPIC_DOWNTEXT = "3";
	public static final String TYPE_LEFTPIC_RIGHTTEXT = "4";
	/**
	 * Values of the texttype field that decide how setWaterMarkText fills the text: custom keeps
	 * the stored text, and the others use the user name alone or with the phone tail or the job
	 * number.
	 */
	public static final String TEXTTYPE_CUSTOM = "1";
	public static final String TEXTTYPE_USERNAME = "2";
	public static final String TEXTTYPE_USERNAME_PHONE = "3";
	public static final String TEXTTYPE_USERNAME_JOBNUMBER = "4";
	public static final String TYPE_PLUGIN = "5";

	/**
	 * 默认水印
	 */
	private static final WaterMark INVISIBLE_ROOT_WATER_MARK = new WaterMark();

	static {
		// Fallback when no row matches. It is cached like a real row, so later lookups hit the
		// cache instead of the database, and its invisible type makes loadFromCache return null.
		INVISIBLE_ROOT_WATER_MARK.setText("");
		INVISIBLE_ROOT_WATER_MARK.setPicture("");
		INVISIBLE_ROOT_WATER_MARK.setTextType("");
		INVISIBLE_ROOT_WATER_MARK.setType(TYPE_INVISIBLE);
		INVISIBLE_ROOT_WATER_MARK.setLevel(LEVELS[0]);
		INVISIBLE_ROOT_WATER_MARK.setObjectId("rootNode");
		INVISIBLE_ROOT_WATER_MARK.setFontSize("12px");
		INVISIBLE_ROOT_WATER_MARK.setColor("#333");
		INVISIBLE_ROOT_WATER_MARK.setGlobalAlpha(10);
	}

	/**
	 * 缓存key格式：${tenantid}_${accountid}_${WaterMark}
	 */
	private static final String TENANT_ACCOUNT_PREFIX = "%s_%s_";
	private static final String OBJECTID = "objectid";

	/**
	 * Distributed cache shared across nodes; watermark JSON is stored under the type
	 * tenant_account_waterMark with keys of the form waterMark_cloud_app_form.
	 */
	private static DistributeSessionlessCache statelessCache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
	// 用户缓存
	private static DistributeSessionlessCache userServiceCache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("userservice", new DistributeCacheHAPolicy(true, true));
	/**
	 * Evicts cached watermarks after a setting changes at the given level; the level is compared
	 * case-insensitively.
	 */
	public static void deleteCache(String tenantId, String accountId, String level, String objectId) {
		LOG.info(String.format("begin delete cache, tenantId:[%s],accountId:[%s],level:[%s],objectId:[%s]", tenantId,
				accountId, level, objectId));
		// A blank level or objectId does nothing, as does any level other than the four known
		// ones.
		if (StringUtils.isBlank(level) || StringUtils.isBlank(objectId)) {
			return;
		}
		// 如果是单据级别，直接删除单据即可
		if ("object".equalsIgnoreCase(level)) {

			LocalMemoryCache localCache = getLocalCache(tenantId, accountId);
			String statelessCacheType = String.format(TENANT_ACCOUNT_PREFIX, tenantId, accountId) + CACHE_KEY;

			// 单据实时获取
			FormConfig fc = FormMetadataCache.getFormConfig(objectId);
			BizAppService bizAppService = ServiceFactory.getService(BizAppService.class);
			String appPkId;
			// A form without an app number is resolved to its app through the form number, the
			// same way loadFromCache does it.
			if (StringUtils.isBlank(fc.getBizAppNumber())) {
				appPkId = bizAppService.getAppIdByFormNum(objectId);
			} else {
				appPkId = bizAppService.getAppIdByAppNumber(fc.getBizAppNumber());
			}

			AppInfo info = EntityMetadataCache.getAppInfo(appPkId);
			String cloudPkId = info.getCloudId();

			String cachePath = CACHE_KEY + "_" + cloudPkId + "_" + appPkId + "_" + objectId;
			// 先清理Redis
			statelessCache.remove(statelessCacheType, cachePath);
			LOG.info(String.format("finish delete object redis cache, statelessCacheType:[%s],cachePath:[%s]",
					statelessCacheType, cachePath));
			// 再清理本地缓存
			String localCachePath = CACHE_KEY + "_" + tenantId + "_" + accountId + "_" + objectId;
			localCache.remove(localCachePath);
			LOG.info(String.format("finish delete object local cache, cachePath:[%s]", localCachePath));
		} else if ("app".equalsIgnoreCase(level)) {
			// For the app level, objectId is the app id; keys start with waterMark_cloud_app_, so
			// every form of that app is removed.
			AppInfo info = EntityMetadataCache.getAppInfo(objectId);
			String cloudPkId = info.getCloudId();

			String prefix = cloudPkId + "_" + objectId + "_";
			deleteCacheByPrefix(tenantId, accountId, CACHE_KEY + "_" + prefix);
		} else if ("cloud".equalsIgnoreCase(level)) {
			// For the cloud level, objectId is the cloud id, so the prefix waterMark_cloud_ covers
			// every app and form in that cloud.
			String prefix = objectId + "_";
			deleteCacheByPrefix(tenantId, accountId, CACHE_KEY + "_" + prefix);
		} else if ("root".equalsIgnoreCase(level)) {
			// An empty prefix selects every recorded key of this tenant and account.
			deleteCacheByPrefix(tenantId, accountId, "");
		}
	}

	/**
	 * Reads the reference set to learn which distributed keys exist, removes the ones that start
	 * with the prefix from both the distributed cache and the set, and maps each one to its local
	 * key for local eviction.
	 */
	private static void deleteCacheByPrefix(String tenantId, String accountId, String prefix) {

		String cacheRefKey = String.format(TENANT_ACCOUNT_PREFIX, tenantId, accountId) + CACHE_REF_KEY;
		String statelessCacheType = String.format(TENANT_ACCOUNT_PREFIX, tenantId, accountId) + CACHE_KEY;
		String[] cachedAppIds = statelessCache.getSetValues(cacheRefKey);
		LocalMemoryCache localCache = getLocalCache(tenantId, accountId);

		// With no keys recorded, the whole distributed type and the local region are dropped,
		// because nothing tells which entries to keep.
		if (null == cachedAppIds || cachedAppIds.length == 0) {
			statelessCache.removeType(statelessCacheType);
			localCache.clear();
			LOG.info(String.format("clear local cache in case of local data clear failed, statelessCacheType:[%s]",
					statelessCacheType));
			return;
		}
		LOG.info(String.format("cachedAppIds:[%s]", StringUtils.join(cachedAppIds, ",")));
		// A blank prefix matches every key.
		Set<String> needDeleteIds = Arrays.stream(cachedAppIds)
				.filter(s -> StringUtils.isBlank(prefix) || StringUtils.startsWith(s, prefix))
				.collect(Collectors.toSet());

		if (needDeleteIds.isEmpty()) {
			LOG.info("there is no ids need to remove.");
			return;
		}

		String[] deleteKeysArr = needDeleteIds.toArray(new String[needDeleteIds.size()]);
		String[] deleteLocalCacheKeysArr = new String[deleteKeysArr.length];
		for(int i = 0;i < deleteKeysArr.length;i++) {
			String deleteKey = deleteKeysArr[i];
			// Keys look like waterMark_cloud_app_form. The first three parts are dropped and
			// waterMark_tenant_account is put in front: waterMark_c1_a1_f1 with tenant t and
			// account x gives prefix length 15, suffix _f1, and local key waterMark_t_x_f1. Keys
			// with fewer than three parts are used unchanged.
			String[] deleteKeySplit = deleteKey.split("_");
			if(deleteKeySplit.length<3) {
				deleteLocalCacheKeysArr[i] = deleteKey;
			}else {
				String redisKeyPrefix = deleteKeySplit[0]+"_"+deleteKeySplit[1]+"_"+deleteKeySplit[2];
				deleteLocalCacheKeysArr[i] = CACHE_KEY + "_" + tenantId + "_" + accountId + deleteKey.substring(redisKeyPrefix.length());
			}
		}

		// 先清理Redis
		statelessCache.remove(statelessCacheType, deleteKeysArr);
		statelessCache.removeSetValues(cacheRefKey, deleteKeysArr);
		LOG.info(String.format("finish delete redis cache...statelessCacheType:[%s],deleteKeysArr:[%s]",
				statelessCacheType, StringUtils.join(deleteKeysArr, ",")));
		// 再清理本地缓存
		if (needDeleteIds.size() > 1000) {
			localCache.clear();
			LOG.info("finish clear all local caches...");
		} else {
			localCache.remove(deleteLocalCacheKeysArr);
			LOG.info(String.format("finish clear local caches...deleteKeysArr:[%s]",
					StringUtils.join(deleteLocalCacheKeysArr, ",")));
		}
	}
	/**
	 * Returns the local memory cache of one tenant and account region; it is created on first use
	 * with a timeout of 12*60*60 = 43200 and a max size setting of 10000.
	 */
	private static LocalMemoryCache getLocalCache(String tenantId, String accountId) {
		CacheConfigInfo cacheConfig = new CacheConfigInfo();
		cacheConfig.setTimeout(12 * 60 * 60);
		cacheConfig.setMaxMemSize(10000);
		String region = String.format("%s_%s", tenantId, accountId);
		return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(region, CACHE_KEY, cacheConfig);
	}

	/**
	 * 获得水印
	 * 
	 * @param formPkId 单据标识
	 * @return 水印对象，隐藏时为null
	 */
	public static WaterMark loadFromCache(String formPkId) {



		if (StringUtils.isBlank(formPkId)) {
			return null;
		}

		// A non-blank license type overrides any configured watermark and skips all caches; this
		// watermark is not personalised.
		WaterMark tempLicenseWaterMark = tryGetTempLicenseWaterMark();
		if(tempLicenseWaterMark!=null) {
			return tempLicenseWaterMark;
		}


		String tenantId = RequestContext.get().getTenantId();
		String accountId = RequestContext.get().getAccountId();

		LocalMemoryCache localCache = getLocalCache(tenantId, accountId);
		String cachePath = CACHE_KEY + "_" + tenantId + "_" + accountId + "_" + formPkId;

		LOG.info(String.format("begin load waterMark..., cachePath:[%s]", cachePath));

		// The local cache holds the shared object, invisible ones included. Visible ones are
		// cloned before setWaterMarkText overwrites the text, so the cached copy keeps its stored
		// settings.
		WaterMark waterMark = (WaterMark) localCache.get(cachePath);
		if (null != waterMark) {
			LOG.info(String.format("load waterMark from local cache, the value is:[%s]",
					SerializationUtils.toJsonString(waterMark)));

			waterMark = waterMark.isVisible() ? waterMark.cloneObj() : null;
			return setWaterMarkText(waterMark);
		}

		FormConfig fc;
		try {
			// If the form config cannot be loaded, no watermark is shown and nothing is cached.
			fc = FormMetadataCache.getFormConfig(formPkId);
		} catch (Exception e) {
			LOG.warn("FormMetadataCache#getFormConfig is error, formPkId: " + formPkId, e);
			return null;
		}

		// 单据实时获取
		BizAppService bizAppService = ServiceFactory.getService(BizAppService.class);
		String appPkId;
		if (StringUtils.isBlank(fc.getBizAppNumber())) {
			appPkId = bizAppService.getAppIdByFormNum(formPkId);
		} else {
			appPkId = bizAppService.getAppIdByAppNumber(fc.getBizAppNumber());
		}

		// Without an app id, the cloud id stays null and is written into the distributed key as
		// the text null.
		String cloudPkId = null;
		if (StringUtils.isNotBlank(appPkId)) {
			AppInfo info = EntityMetadataCache.getAppInfo(appPkId);
			cloudPkId = info.getCloudId();
		}

		waterMark = loadFromRedisCache(tenantId, accountId, cloudPkId, appPkId, formPkId);

		// Invisible results are cached too, so a form without a watermark does not reach the
		// distributed cache again.
		localCache.put(cachePath, waterMark);

		waterMark = waterMark.isVisible() ? waterMark.cloneObj() : null;
		return setWaterMarkText(waterMark);

	}


	/**
	 * Returns null when the license type is blank, which lets the normal lookup run. Otherwise
	 * preview marking is on, and download marking is off unless testDownloadWatermark returns
	 * true.
	 */
	private static WaterMark tryGetTempLicenseWaterMark() {
		// 获取licenseType
		String licenseType = LicenseServiceHelper.getLicenseType();
		if(StringUtils.isNotBlank(licenseType)) {
			WaterMark tempLicenseWaterMark = new WaterMark();
			tempLicenseWaterMark.setType(TYPE_TEXT);
			tempLicenseWaterMark.setText(licenseType);
			tempLicenseWaterMark.setGlobalAlpha(10);
			tempLicenseWaterMark.setFontSize("12");
			tempLicenseWaterMark.setAddPreviewWatermark(true);
			tempLicenseWaterMark.setAddDownloadWatermark(false);

			// 测试参数开启时，临时授权下也添加下载水印
			if(testDownloadWatermark()) {
				tempLicenseWaterMark.setAddDownloadWatermark(true);
			}
			return tempLicenseWaterMark;
		}
		return null;
	}

	/**
	 * 测试用：公共参数forbidfiletype为指定值时启用下载水印
	 */
	private static boolean testDownloadWatermark() {
		// 从参数服务缓存获取
		Map<String, Object> publicParameterConfig  = ServiceSvcFactory.getService(IParameterReaderService.class)
			.loadPublicParameterFromCache("bos_publicparametertpl");

		// String.valueOf turns a missing parameter into the text null, which never equals the test
		// value, so the result is false.
		String forbidfiletype = String.valueOf(publicParameterConfig.get("forbidfiletype"));

		if ("downloadWatermarkForTest".equals(forbidfiletype)) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the watermark JSON for the cloud, app and form key. On a miss it queries the database
	 * and caches the result, or the invisible root default, as JSON.
	 */
	private static WaterMark loadFromRedisCache(String tenantId, String accountId, String cloudPkId, String appPkId,
                                                String formPkId) {
		String cacheType = String.format(TENANT_ACCOUNT_PREFIX, tenantId, accountId) + CACHE_KEY;
		String cachePath = CACHE_KEY + "_" + cloudPkId + "_" + appPkId + "_" + formPkId;

		String cachedWaterMark = (String)statelessCache.get(cacheType, cachePath);

		LOG.info(String.format("begin loadFromRedisCache waterMark..., cacheType:[%s], cachePath:[%s]", cacheType,
				cachePath));

		// A blank cached value counts as a miss.
		if (StringUtils.isNotBlank(cachedWaterMark)) {
			WaterMark waterMark = SerializationUtils.fromJsonString(cachedWaterMark, WaterMark.class);
			LOG.info(String.format("load waterMark from redis cache, the value is:[%s]",
					SerializationUtils.toJsonString(waterMark)));
			return waterMark;
		}

		WaterMark waterMark = loadFromDb(cloudPkId, appPkId, formPkId);
		if (null != waterMark) {
			LOG.info(String.format("load waterMark from db, the value is:[%s]", SerializationUtils.toJsonString(waterMark)));
		} else {
			LOG.info(String.format("can not found any waterMark, return the default waterMark:[%s]",
					SerializationUtils.toJsonString(INVISIBLE_ROOT_WATER_MARK)));
		}

		// 查不到时使用根节点默认水印
		waterMark = waterMark == null ? INVISIBLE_ROOT_WATER_MARK : waterMark;
		statelessCache.put(cacheType, cachePath, SerializationUtils.toJsonString(waterMark));

		// Recording the key in the reference set is what lets app, cloud and root deletes find it
		// later.
		String cacheRefKey = String.format(TENANT_ACCOUNT_PREFIX, tenantId, accountId) + CACHE_REF_KEY;
		statelessCache.addToSet(cacheRefKey, new String[] { cachePath });

		return waterMark;
	}

	/**
	 * 按单据、应用、云、全局的优先级查找水印
	 */
	private static WaterMark loadFromDb(String cloudPkId, String appPkId, String formPkId) {
		// Index i here matches LEVELS[i], so root pairs with rootNode and object pairs with the
		// form id.
		String[] objectIds = new String[] { "rootNode", cloudPkId, appPkId, formPkId };

		// One query fetches candidate rows for all four ids; the loop below picks one by priority.
		QFilter[] filters = new QFilter[] { new QFilter("objectid", "in", objectIds) };
		DynamicObjectCollection list = ORM.create().query("bos_watermark",
                "id,texttype,text,picture,type,level,objectid,fontsize,color,globalalpha,plugin,addpreviewwatermark,adddownloadwatermark",
                filters);

		if (null == list || list.isEmpty()) {
			return null;
		}

		// 从高优先级开始查
		for (int i = LEVELS.length - 1; i >= 0; i--) {
			WaterMark mark = findMark(LEVELS[i], objectIds[i], list);
			if (mark != null) {
				return mark;
			}
		}
		return null;
	}

	/**
	 * Returns the first row with a type set whose level and objectid both equal the arguments; a
	 * row with the right id but another level does not match.
	 */
	private static WaterMark findMark(String level, String objectId, DynamicObjectCollection list) {
		for (DynamicObject obj : list) {
			String type = obj.getString("type");
			String tObjectId = obj.getString(OBJECTID);
			String tLevel = obj.getString("level");
			LOG.info("findMark type is " + type + " ,tObjectId is " + tObjectId + ",tLevel is " + tLevel + " ,level is "
					+ level + ",objectId is " + objectId);
			if (StringUtils.isBlank(type)) {
				// 未设置水印类型则跳过
				continue;
			}
			if (StringUtils.equals(level, tLevel) && StringUtils.equals(objectId, tObjectId)) {
				// For plugin rows the plugin runs now, and its JSON is kept on the result; because
				// the result is cached with that field, setWaterMarkText runs the plugin again on
				// every request.
				if(TYPE_PLUGIN.equals(type)) {
					String pluginJson = obj.getString("plugin");
					WaterMark waterMark = getWaterMarkByOverPlugin(pluginJson);
					// 记录插件信息
					waterMark.setPlugin(pluginJson);
					return waterMark;
				}
				WaterMark waterMark = new WaterMark();
				waterMark.setTextType(obj.getString("texttype"));
				waterMark.setText(obj.getString("text"));
				waterMark.setPicture(obj.getString("picture"));
				waterMark.setType(type);
				waterMark.setObjectId(obj.getString(OBJECTID));
				waterMark.setLevel(obj.getString("level"));
				waterMark.setFontSize(obj.getString("fontsize"));
				waterMark.setColor(obj.getString("color"));
				waterMark.setGlobalAlpha(obj.getInt("globalalpha"));
				waterMark.setAddPreviewWatermark(obj.getBoolean("addpreviewwatermark"));
				waterMark.setAddDownloadWatermark(obj.getBoolean("adddownloadwatermark"));
				return waterMark;
			}
		}
		return null;
	}

	/**
	 * Parses the plugin JSON as a list of maps, creates the ClassName of the last entry and lets
	 * it fill a new event args. Blank JSON, an empty list, or a parse or creation failure gives an
	 * empty WaterMark.
	 */
	private static WaterMark getWaterMarkByOverPlugin(String pluginJson) {
		if(StringUtils.isBlank(pluginJson)) {
			return new WaterMark();
		}
		// Stays an empty list if parsing throws, so the empty check below returns a blank
		// WaterMark.
		List<Map<String, String>> pluginList = new ArrayList<>(10);
		try {
			pluginList = SerializationUtils.fromJsonString(pluginJson, List.class);
		} catch (Exception e) {
			LOG.error(e);
		}

		if(CollectionUtils.isEmpty(pluginList)) {
			return new WaterMark();
		}
		IWaterMarkPlugin waterMarkPlugin = null;
		try {
			// Only the last entry in the plugin list is used.
			waterMarkPlugin = TypesContainer
					.createInstance(pluginList.get(pluginList.size() - 1).get("ClassName"));
		} catch (Exception ex) {
			LOG.error("FormShowParameter-setWaterMarkTextByOverPlugin-水印的全局插件格式不正确");
		}
		if (waterMarkPlugin == null) {
			return new WaterMark();
		}
		LoadWaterMarkInfoEventArgs e = new LoadWaterMarkInfoEventArgs(new Object());
		waterMarkPlugin.setWaterMarkInfo(e);
		return e.getWaterMark();
	}

	/**
	 * 初始化将水印内容设置成固定文本如果是自定义水印不变，如果是用户名填充则填充用户名，用户名+手机号则 填充用户名+手机后四位
	 *
	 * @param waterMark 水印对象
	 * @return 水印对象
	 */
	public static WaterMark setWaterMarkText(WaterMark waterMark) {
		// Null input, as for hidden watermarks, is returned unchanged.
		if (waterMark != null) {
			// 水印设置为隐藏则不做处理
			if (TYPE_INVISIBLE.equals(waterMark.getType())) {
				return waterMark;
			} else if(TYPE_PLUGIN.equals(waterMark.getType()) || StringUtils.isNotBlank(waterMark.getPlugin())) {
				return getWaterMarkByOverPlugin(waterMark.getPlugin());
			}
			// 获取当前用户信息
			Map<String, Object> userMap = getCurrentUserInfo();
			// Falls back to the request's user name when the user row has no name or was not
			// found.
			String userName = StringUtils.isBlank((String) userMap.get("name")) ? RequestContext.get().getUserName()
					: (String) userMap.get("name");
			if (TEXTTYPE_USERNAME.equals(waterMark.getTextType())) {
				// 用户名
				waterMark.setText(userName);
			} else if (TEXTTYPE_USERNAME_PHONE.equals(waterMark.getTextType())) {
				// 用户名+手机号后四位
				String phone = (String) userMap.get("phone");
				// Only phones longer than four characters are trimmed: 13812345678 gives the name
				// followed by 5678, and a phone of four characters or fewer shows the name alone.
				if (StringUtils.isNotEmpty(phone) && phone.length() > 4) {
					phone = phone.substring(phone.length() - 4);
					waterMark.setText(userName + phone);
				} else {
					waterMark.setText(userName);
				}
			} else if (TEXTTYPE_USERNAME_JOBNUMBER.equals(waterMark.getTextType())) {
				// 用户名+工号
				String number = (String) userMap.get("number");
				// Name and job number are joined with no separator; a missing number is appended
				// as the text null.
				waterMark.setText(userName + number);
			}
		}

		return waterMark;
	}

	/**
	 * Returns id, name, phone and number of the current user from the userservice distributed
	 * cache. On a miss it reads bos_user and caches the JSON with a timeout of 3600. If the row
	 * does not exist, an empty map is returned and nothing is cached.
	 */
	private static Map<String, Object> getCurrentUserInfo() {

		// Logging of full values is off unless the tenant property do.watermark.log is true.
		Boolean isDoLog = SystemPropertyUtils.getBoolean(RequestContext.get().getTenantId(), "do.watermark.log", Boolean.FALSE);

		Map<String, Object> userMap = new HashMap<String, Object>(16);
		String cacheName = "watermark_userinfo";
		// Throws NumberFormatException if the request's user id is not numeric.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		DynamicObject userDynamicObject = null;

		LOG.info("getCurrentUserInfo cache key is " + cacheName + userId);

		if (userServiceCache.get(cacheName + userId) == null) {

			LOG.info("getCurrentUserInfo cache value is null ");

			userDynamicObject = ORM.create().queryOne("bos_user", "id,name,phone,number",
					new QFilter[] { new QFilter("id", "=", userId) });
			if (userDynamicObject != null) {
				userMap.put("id", userDynamicObject.get("id"));
				userMap.put("phone", userDynamicObject.get("phone"));
				userMap.put("number", userDynamicObject.get("number"));
				// The name is stored as a plain locale value rather than the multilingual object,
				// so the cached map holds only strings and ids.
				userMap.put("name", userDynamicObject.getLocaleString("name").getLocaleValue());
				userServiceCache.put(cacheName + userId, SerializationUtils.toJsonString(userMap), 3600);

				if(isDoLog){
					LOG.info("getCurrentUserInfo userDynamicObject value is not null, cache put value is " + SerializationUtils.toJsonString(userMap));
				}
			}
		} else {
			userMap = SerializationUtils.fromJsonString(userServiceCache.get(cacheName + userId), Map.class);

			if(isDoLog){
				LOG.info("getCurrentUserInfo cache value is not null " + SerializationUtils.toJsonString(userMap));
			}
		}
		return userMap;
	}

}
