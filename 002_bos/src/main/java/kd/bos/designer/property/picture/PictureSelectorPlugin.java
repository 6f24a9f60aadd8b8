/*
 * Runs a picker dialog with a picture tab and an icon tab. Each tab has a list box of categories,
 * and choosing a category or searching refills the card entry grid with that category's pictures.
 * The page cache keeps the last category chosen on each tab and the last one clicked overall,
 * because each request builds a new plugin instance and only the cache survives between them. OK
 * returns the focused row's URL to the parent, with any query string and the domain root removed.
 * Add and Edit open the picture editor form as a modal, and after it closes the grid is reloaded.
 */
package kd.bos.designer.property.picture;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.picture.common.PictureResourceKit;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

/**
 * 图片选择器。
 **/
public class PictureSelectorPlugin extends AbstractFormPlugin
		implements ClickListener, RowClickEventListener, TabSelectListener, SearchEnterListener, ListboxClickListener  {
	// 页面控件有关的属性
	private static final String SHOW_ENTRYKEY = "showentry";
	private static final String PIC_LISTBOX = "piclistboxap";
	private static final String ICON_LISTBOX = "iconlistboxap";
	private static final String TAB_KEY = "tabap";
	private static final String KEY_SEARCH = "btnsearch";
	private static final String BTN_EDIT = "btnedit";
	
	// 内部使用
	private static final String IMAGE = "image";
	/**
	 * The selection for each tab is kept separately, so switching tabs restores that tab's
	 * category; ITEM_ID holds the most recent choice from either tab.
	 */
	private static final String PIC_ITEM_ID_CACHE = "picitemIdCache"; // 记录图片菜单id
	private static final String ICON_ITEM_ID_CACHE = "iconitemIdCache"; // 记录图标菜单id
	private static final String ITEM_ID = "itemId"; // 记录list box的选中项
	private static final String PIC_TAB_PAGE = "pictabpage";
	private static final String FNAME = "fname";
	private static final String NAME = "name";

	@Override
	public void initialize() {
		String[] btnKeys = new String[] { "btnok", BTN_EDIT, "btnadd", "btnreset", "btncancel" ,"btnpresql"};
		this.addClickListeners(btnKeys);
		
		Listbox picListbox = this.getView().getControl(PIC_LISTBOX);
		picListbox.addListboxClickListener(this);
		
		Listbox iconListbox = this.getView().getControl(ICON_LISTBOX);
		iconListbox.addListboxClickListener(this);
		
		Search search = this.getView().getControl(KEY_SEARCH);
		search.addEnterListener(this);
		
		AbstractGrid showGrid = this.getView().getControl(SHOW_ENTRYKEY);
		showGrid.addRowClickListener(this);
		
		Tab tab = this.getView().getControl(TAB_KEY);
		tab.addTabSelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject evt) {
		// 显示分类树
		Listbox picListbox = this.getView().getControl(PIC_LISTBOX);
		// Both list boxes are filled when the data is created, but only the picture grid is
		// loaded, because the picture tab is the one shown first.
		List<ListboxItem> picListboxItems=  this.getCategoryNodes(IMAGE);
		picListbox.addItems(picListboxItems);
		
		Listbox iconListbox = this.getView().getControl(ICON_LISTBOX);
		List<ListboxItem> iconListboxItems=  this.getCategoryNodes("icon");
		iconListbox.addItems(iconListboxItems);

		// 默认选中第一个节点
		if (picListboxItems != null && picListboxItems.size() > 0) {
			ListboxItem firstItem = picListboxItems.get(0);
			this.getPageCache().put(PIC_ITEM_ID_CACHE, firstItem.getId());
			this.showPictureGrid(firstItem.getId(), IMAGE, "");
		}
		
		if (iconListboxItems != null && iconListboxItems.size() > 0) {
			ListboxItem iconfirstItem = iconListboxItems.get(0);
			this.getPageCache().put(ICON_ITEM_ID_CACHE, iconfirstItem.getId());
			this.getPageCache().put("iconListboxItemscache", SerializationUtils.toJsonString(iconListboxItems));
		}
	}

	@Override
	public void listboxClick(ListboxEvent evt) {
		String type;
		// 单击树节点时显示相应节点下图片
		String itemId = evt.getItemId();
		this.getPageCache().put(ITEM_ID, itemId);
		Listbox listbox = (Listbox)evt.getSource();
		// The grid rows are about to be replaced, so the edit button is hidden until a new row is
		// clicked.
		this.getView().setVisible(false, new String[] {BTN_EDIT});
		if(PIC_LISTBOX.equals(listbox.getKey())) {
			type = IMAGE;
			this.getPageCache().put(PIC_ITEM_ID_CACHE, itemId);
		}else {
			type = "icon";
			this.getPageCache().put(ICON_ITEM_ID_CACHE, itemId);
		}
		showPictureGrid(itemId, type, "");
	}

	@Override
	public void click(EventObject evt) {
		AbstractGrid grid = this.getView().getControl(SHOW_ENTRYKEY);
		// The focus row is read before the switch; it is -1 when no row is focused, which is why
		// btnok tests for it.
		int rowIndex = grid.getEntryState().getFocusRow();
		
		Button btn = (Button) evt.getSource();
		// 处理相关的点击事件
		switch (btn.getKey().toLowerCase()) {
		case "btnadd": {
			this.showPictureEditor(null);
			break;
		}
		case BTN_EDIT: {
			// An existing id makes showPictureEditor open the editor in view status with that id
			// as the primary key.
			Object idValue = this.getModel().getValue("id", rowIndex);
			this.showPictureEditor(idValue);
			break;
		}
		case "btnok": {
			if (rowIndex > -1) {
				Object newValue = this.getModel().getValue("url0", rowIndex);
				this.returnData(newValue);
			}else {
				this.getView().close();
			}
			break;
		}
		case "btnreset": {
			// Reset returns an empty value through the same path as OK, which clears the parent's
			// property.
			this.returnData("");
			break;
		}
		case "btncancel": {
			this.getView().close();
			break;
		}
		}
	}

	/**
	 * 打开图片编辑新增页面回调。
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// The grid is reloaded only when the editor returned data. The picture type is used even
		// when the icon tab opened the editor.
		if (e.getReturnData() == null) {
			return;
		}
		// After any non-null return the image grid reloads for the last clicked category,
		// whichever tab opened the editor; with none clicked, the first picture category shown.
		String itemId = this.getPageCache().get(ITEM_ID);
		if(itemId == null)
			itemId = this.getPageCache().get(PIC_ITEM_ID_CACHE);
		showPictureGrid(itemId, IMAGE, "");		
	}


	@Override
	public void entryRowClick(RowClickEvent evt) {
		// 单击的行为处理
		if (evt.getRow() >= 0) {
			// The edit button appears only for a real row, which is index 0 or greater.
			this.getView().setVisible(true, new String[] {BTN_EDIT});
		}
	}

	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		CardEntry cardEntry = (CardEntry) evt.getSource();
		AbstractGrid grid = this.getView().getControl(cardEntry.getKey());
		// Double-clicking opens the picture viewer with the focused row's absolute url0, as built
		// in showPictureGrid; a blank URL does nothing.
		int rowIndex = grid.getEntryState().getFocusRow();
		
		// 双击的行为处理
		String urlKey = "url0";
		Object url = this.getModel().getValue(urlKey, rowIndex);
		if(StringUtils.isNotBlank(url)) {
			String[] urls = { (String) url };
			this.getView().showPictureView(urls, 1);
		}
	}

	/**
	 * 打开图片新增编辑页面。
	 */
	private void showPictureEditor(Object id) {
		Tab tabControl = this.getControl(TAB_KEY);
		String currentTab = tabControl.getCurrentTab();
		
		// Activating the default tab does not update currentTab, so a null tab takes the picture
		// category below, as the picture tab is shown.
		if(currentTab == null)
			tabControl.activeTab(PIC_TAB_PAGE);
		
		String categoryId;
		// The category passed to the editor comes from the cache of the tab in use, so adding on
		// the icon tab sends the icon category.
		if(currentTab == null || PIC_TAB_PAGE.equals(currentTab))
			categoryId = this.getPageCache().get(PIC_ITEM_ID_CACHE);
		else
			categoryId = this.getPageCache().get(ICON_ITEM_ID_CACHE);
		
		BaseShowParameter parameter  = new BaseShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The editor reads the "id" custom parameter in its afterBindData to reload the localized
		// name; for a new picture it is null.
		parameter.setCustomParam("id",id) ;
		parameter.setCustomParam("categoryid", categoryId);
		parameter.setCustomParam("from", "selector");
		parameter.setFormId("ide_pictureresediter");
		String type = "view";
		if(ObjectUtils.isEmpty(id)) {
			parameter.setStatus(OperationStatus.ADDNEW);
			type = "add";
		}
		else {
			parameter.setStatus(OperationStatus.VIEW);
			parameter.setPkId(id);
		}
		// The callback's action id is "add" for a new picture and "view" for an existing one, and
		// closedCallBack treats both the same way.
		parameter.setCloseCallBack(new CloseCallBack(this, type));
		this.getView().showForm(parameter);
	}
	
	@Override
	public void tabSelected(TabSelectEvent tabselectevent) {
		this.getView().setVisible(false, new String[] {BTN_EDIT});
		String itemId;
		String type;
		// The items of the selected tab are added to that tab's list box.
		Listbox showListbox = this.getView().getControl("icontabpage".equals(tabselectevent.getTabKey()) ? ICON_LISTBOX : PIC_LISTBOX);
		List<ListboxItem> listboxItems;
		if("icontabpage".equals(tabselectevent.getTabKey())) {
			type = "icon";
			itemId = this.getPageCache().get(ICON_ITEM_ID_CACHE);
			listboxItems = this.getCategoryNodes(type);
		}
		else {
			type = IMAGE;
			itemId = this.getPageCache().get(PIC_ITEM_ID_CACHE);
			listboxItems = this.getCategoryNodes(type);
		}
		// ITEM_ID is reset to this tab's cached category, so a later search or editor close uses
		// the tab now shown.
		this.getPageCache().put(ITEM_ID, itemId);
		
		showListbox.addItems(listboxItems);
		
		// When this tab has no cached category, its first item is shown but not cached, so ITEM_ID
		// stays null.
		if(itemId == null && listboxItems !=null && listboxItems.size()>0) {
			this.showPictureGrid(listboxItems.get(0).getId(), type, "");
		}
		else
			this.showPictureGrid(itemId, type, "");
	}
	
	/**
	 * 返回图片路径，关闭窗口。
	 * @param value
	 */
	private void returnData(Object value) {
		String newValue = "";
		if(StringUtils.isNotBlank(value)) {
			if(value.toString().contains("?")) {
				String[] arrValue = value.toString().split("\\?");
				if(arrValue.length > 1) {
					newValue = arrValue[0];
				}
			}
			else {
				newValue = value.toString();
			}
			String rootUrl = UrlService.getDomainContextUrl();
			if(rootUrl.endsWith("/")) {
				rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
			}
			newValue = StringUtils.substringAfter(newValue, rootUrl);
		}
		AbstractGrid grid = this.getView().getControl(SHOW_ENTRYKEY);
		int rowIndex = grid.getEntryState().getFocusRow();
		String name = (String) this.getModel().getValue(NAME, rowIndex);
		Map<String,Object> para = new HashMap<String,Object>();
		// The itemId, metaType and propertyName that the caller passed in are returned unchanged,
		// together with the value and the row name.
		para.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
		para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
		para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
		para.put("value", newValue);
		para.put(NAME, name);
		this.getView().returnDataToParent(para);
		this.getView().close();
	}

	/**
	 * 显示图片列表
	 * 
	 * @param categoryId
	 * @param type
	 */
	private void showPictureGrid(String categoryId, String type, String searchtxt) {
		IDataModel model = this.getModel();
		// The grid is emptied between beginInit and endInit, and it is emptied before the query
		// runs, so an empty result still leaves the grid cleared.
		model.beginInit();
		model.deleteEntryData(SHOW_ENTRYKEY);
		model.getDataEntity(true);
		model.endInit();

		List<QFilter> filters = new ArrayList<>(10);
		QFilter pathFilter = null;
		if(StringUtils.isNotBlank(categoryId)) {
			// A non-blank category id must be numeric text for Long.parseLong.
			pathFilter = new QFilter("categoryid", "=", Long.parseLong(categoryId));
		}
		filters.add(pathFilter);
		// Text made only of commas has no terms and filters nothing.
		if (StringUtils.isNotBlank(searchtxt) && searchtxt.split(",").length > 0) {
			if (searchtxt.contains(",")) {
				List<QFilter> searchFilters = new ArrayList<>(10);
				String[] arrSearchTxt = searchtxt.split(",");
				for (int i = 0; i < arrSearchTxt.length; i++) {
					QFilter nameFilter = new QFilter(FNAME, "like", "%" + arrSearchTxt[i] + "%");
					QFilter tagFilter = new QFilter("ftag", "like", "%" + arrSearchTxt[i] + "%");
					searchFilters.add(nameFilter);
					searchFilters.add(tagFilter);
				}
				QFilter f1 = searchFilters.get(0);
				for (int i = 1; i < searchFilters.size(); i++) {
					f1 = f1.or(searchFilters.get(i));
				}
				filters.add(f1);
			} else {
				QFilter f1 = new QFilter(FNAME, "like", "%" + searchtxt + "%");
				QFilter f2 = new QFilter("ftag", "like", "%" + searchtxt + "%");
				filters.add(f1.or(f2));
			}
		}
		
		String orderBy = "fname desc";

		// Rows are loaded ordered by name descending, and only id, name and furl0 are loaded.
		Map<Object, DynamicObject> pics = BusinessDataServiceHelper.loadFromCache("ide_pictureresediter", "id, fname, furl0",filters.toArray(new QFilter[filters.size()]), orderBy);
		if (pics.size() > 0) {
			int i = 0;
			String rootUrl = UrlService.getDomainContextUrl();
			if(rootUrl.endsWith("/")) {
				rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
			}
			model.beginInit();
			model.batchCreateNewEntryRow(SHOW_ENTRYKEY, pics.size());
			// Rows are created in one batch and filled in the map's iteration order, with i as the
			// row index. A localized name falls back to zh_CN when the current locale's value is
			// empty.
			for (DynamicObject obj : pics.values()) {
				model.setValue("id", obj.get("id"), i);
				Object fname = obj.get("fname");
				String name = "";
				if(fname != null) {
					name = ((OrmLocaleValue)fname).getLocaleValue();
					if(StringUtils.isEmpty(name)) {
						name = ((OrmLocaleValue)fname).getLocaleValue_zh_CN();
					}
				}
				model.setValue(NAME, name, i);
				Object url0 = obj.get("furl0");
				if(StringUtils.isNotBlank(url0)) {
					// A relative URL gets the root added with exactly one slash between them:
					// "/images/a.png" and "images/a.png" both become root + "/images/a.png".
					if(url0.toString().startsWith("/")) {
						model.setValue("url0", rootUrl + url0, i);
					}else {
						model.setValue("url0", rootUrl + "/" + url0, i);
					}
				}
				i += 1;
			}
			model.endInit();
		}
		this.getView().updateView(SHOW_ENTRYKEY);
	}

	/**
	 * 获得当前目录下的子分类节点。
	 * @param type image/icon
	 */
	private List<ListboxItem> getCategoryNodes(String type) {
		List<ListboxItem> nodes = new ArrayList<>();
		String longNumber = PictureResourceKit.getLongNumber(this.getView(), type);
		// The pattern "longNumber.%" matches only descendants at any depth, not the node itself:
		// with "images" it matches "images.a" and "images.a.b". Rows whose number or name is blank
		// are skipped.
		QFilter f1 = new QFilter("longnumber", "like", longNumber + ".%");
		QFilter[] filters = { f1 };
		String orderby = "name desc";
		Map<Object, DynamicObject> categories = BusinessDataServiceHelper.loadFromCache("bos_resourcecategory", "*", filters, orderby);
		Iterator<DynamicObject> rows = categories.values().iterator();
		while (rows.hasNext()) {
			DynamicObject row = rows.next();
			Object id = row.get("id");
			Object number = row.get("number");
			Object name = row.getString("name");
			if (StringUtils.isNotBlank(number) && StringUtils.isNotBlank(name)) {
				ListboxItem node = new ListboxItem();
				node.setId(id.toString());
				node.setContent(row.getString("name"));
				nodes.add(node);
			}
		}
		
		// 添加当前ISV的分类目录
		String currentIsv = ISVService.getISVInfo().getId();
		String isvLongNumber;
		if(IMAGE.equals(type)) {
			// 图片分类
			isvLongNumber = "images." + currentIsv;
		}else {
			isvLongNumber = "icons." + currentIsv;
		}
		QFilter f2 = new QFilter("longnumber", "=", isvLongNumber);
		DynamicObject isvCategory = QueryServiceHelper.queryOne("bos_resourcecategory", "id, name, number", new QFilter[] {f2});
		if(isvCategory != null) {
			ListboxItem node = new ListboxItem();
			node.setId(isvCategory.getString("id"));
			node.setContent(isvCategory.getString("name"));
			nodes.add(node);
		}
		return nodes;
	}

	@Override
	public void search(SearchEnterEvent evt) {
		this.getView().setVisible(false, new String[] {BTN_EDIT});
		// Type starts as "icon". A null tab activates the picture tab and searches pictures,
		// because the first branch also takes a null tab.
		String type = "icon";
		Tab tabControl = this.getControl(TAB_KEY);
		String currentTab = tabControl.getCurrentTab();
		String itemId = null;
		if(currentTab == null)
			tabControl.activeTab(PIC_TAB_PAGE);
		
		if(currentTab == null || PIC_TAB_PAGE.equals(currentTab)) {
			type = IMAGE;
			// The last clicked category is preferred, with the tab's cached selection as the
			// fallback.
			itemId = this.getPageCache().get(ITEM_ID);
			if(itemId == null)
				itemId = this.getPageCache().get(PIC_ITEM_ID_CACHE);
		}
		if("icontabpage".equals(currentTab)) {
			type = "icon";
			itemId = this.getPageCache().get(ITEM_ID);
			if(itemId == null)
				itemId = this.getPageCache().get(ICON_ITEM_ID_CACHE);
		}
				
		// A non-blank search keeps to the selected category, like a blank one.
		Search search = (Search) evt.getSource();
		// Only the btnsearch control triggers a search; blank text reloads the category
		// unfiltered.
		if (StringUtils.equals(KEY_SEARCH, search.getKey())) {
			String searchText = evt.getText();
			if (StringUtils.isBlank(searchText)) {
				this.showPictureGrid(itemId, type, "");
				return;
			}
			this.showPictureGrid(itemId, type, searchText);
		}
	}
}
