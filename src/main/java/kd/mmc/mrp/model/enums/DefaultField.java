/*
 * Defines the column names of the in-memory requirement and supply tables. Each RequireField and
 * SupplyField constant carries its column name. The tables build their columns from values() in
 * declaration order, so a constant's position is its column index. CommonField adds one more
 * column to both tables, named after the constant itself.
 */
package kd.mmc.mrp.model.enums;

/**
 * 需求、供应表的字段
 */
public class DefaultField {

	/**
	 * 需求、供应表共有的字段
	 */
	public enum CommonField {
		/** 数据来源（数据资源配置） */
		__MODEL_NUMBER__
	}

	/**
	 * 需求表的字段
	 */
	public enum RequireField {
		/**
		 * Declaration order fixes the column index in the requirement table: MATERIAL is column 0,
		 * BILL_ENTITY 1, and so on. Inserting or reordering constants shifts every later index.
		 */
		MATERIAL("material"),
		BILL_ENTITY("billentity"),
		__BOM_VERSION__("__BOM_VERSION__"),
		/**
		 * The quantity column is named demandqty here but qty in the supply table, so the same
		 * constant name maps to different columns in the two tables.
		 */
		QTY("demandqty"),
		BILLID("billid"),
		BILLNUMBER("billnumber"),
		DATE("billdate"),
		BILLENTRYID("billentryid"),
		BILLENTRYSEQ("billentryseq"),
		__MERGE_REQQTY_("__MERGE_REQQTY_"),
		PRODUCTIONORGUNIT("productionorgunit"),
		__PRIORITY_LEVEL__("__PRIORITY_LEVEL__"),
		MATERIALATTR("materialattr"),
		__ORDER_DATE__("__ORDER_DATE__"),
		__LEADTIME__("__LEADTIME__"),
		__CHILDAMTTYPE__("__CHILDAMTTYPE__"),
		__CHILDNUMERATOR__("__CHILDNUMERATOR__"),
		__CHILDDENOMINATOR__("__CHILDDENOMINATOR__"),
		__DYNAMICSCRAPFORMULA__("__DYNAMICSCRAPFORMULA__"),
		EXCEPTIONMESSAGE("exceptionmessage"),
		EXCEPTIONNUMBER("exceptionnumber"),
		__REQUIRE_SOURCE__("__REQUIRE_SOURCE__"),
		__BOMID__("__BOMID__"),
		__PARENT_BOMID__("__PARENT_BOMID__"),
		YIELD("yield"),
		__SCRAPRATIO__("__SCRAPRATIO__"),
		__DYNAMICSCRAPRATIO__("__DYNAMICSCRAPRATIO__"),
		__FIXSCRAP__("__FIXSCRAP__"),
		__ORIGIN_DEMAND_DATE__("__ORIGIN_DEMAND_DATE__"),
		REQUIREOPERAOTR("requireoperaotr"),
		REQUIRETYPE("requiretype"),
		CONFIGUREDCODE("configuredcode"),
		TRACKNUMBER("tracknumber"),
		OWNER("owner"),
		MATERIALFLEXPROPS("materialflexprops"),
		FLEXMETRICID("flexmetricid"),
		FLEXMETRICVALUE("flexmetricvalue"),
		PROJECTNUMBER("projectnumber"),
		SUPPLIER("supplier"),
		PLANSCOPE("planscope"),
		WAREHOUSE("warehouse"),
		RESOURCETYPE("resourcetype"),
		INTER_ASSIST_TYPE("inter_assist_type"),
		PLAN_STRATEGY("plan_strategy"),
		ONWORKQTY("onworkqty"),
		PICKEDQTY("pickedqty"),
		__SUPPLY_QTY__("__SUPPLY_QTY__"),
		BASEUNIT("baseunit");

		/**
		 * Column name returned by getName; constants with underscore-wrapped names use their own
		 * constant name as the column name.
		 */
		private final String name;

		RequireField(String name) {
			this.name = name;
		}

		/** 在需求、供应表中的列名 */
		public String getName() {
			return name;
		}
	}

	/**
	 * 供应表的字段
	 */
	public enum SupplyField {
		/**
		 * Column order in the supply table follows this declaration: BILL_ENTITY is column 0 and
		 * MATERIAL column 1, the reverse of the requirement table.
		 */
		BILL_ENTITY("billentity"),
		MATERIAL("material"),
		__PRIORITY_LEVEL__("__PRIORITY_LEVEL__"),
		QTY("qty"),
		ORIGINQTY("originqty"),
		BILLID("billid"),
		BILLNUMBER("billnumber"),
		DATE("billdate"),
		BILLENTRYID("billentryid"),
		BILLENTRYSEQ("billentryseq"),
		__EXCEPTIONMESSAGE__("__EXCEPTIONMESSAGE__"),
		__EXCEPTIONNUMBER__("__EXCEPTIONNUMBER__"),
		WAREHOUSE("warehouse"),
		STOCKLOT("stocklot"),
		__SUPPLY_PRIORITY__("__SUPPLY_PRIORITY__"),
		SUPPLYORGUNIT("supplyorgunit"),
		SUPPLYOPERATOR("supplyoperator"),
		SUPPLANTAG("supplantag"),
		CONFIGUREDCODE("configuredcode"),
		TRACKNUMBER("tracknumber"),
		OWNER("owner"),
		MATERIALFLEXPROPS("materialflexprops"),
		COPSUPPLY("copsupply"),
		FLEXMETRICID("flexmetricid"),
		FLEXMETRICVALUE("flexmetricvalue"),
		PROJECTNUMBER("projectnumber"),
		SUPPLIER("supplier"),
		PLANSCOPE("planscope"),
		ONWORKQTY("onworkqty"),
		PICKEDQTY("pickedqty"),
		PRODUCTIONORGUNIT("productionorgunit"),
		__IS_OCCUPIED__("__IS_OCCUPIED__"),
		__ADJUST_PLAN_DATE__("__ADJUST_PLAN_DATE__"),
		__ADJUST_FLAG__("__ADJUST_FLAG__"),
		__ADJUST_QTY__("__ADJUST_QTY__"),
		BASEUNIT("baseunit");

		private final String name;

		SupplyField(String name) {
			this.name = name;
		}

		/** 在需求、供应表中的列名 */
		public String getName() {
			return name;
		}
	}
}
