package kd.mmc.mrp.model.table;

import java.util.List;

/**
 * 供需平衡
 */
public class DataBalanceTable {

	/**
	 * 一行需求及满足它的供应
	 */
	public static class RSMapping {

		private RequireRowData require;
		private List<RowData> supplys;

		public RequireRowData getRequire() {
			return require;
		}

		public void setRequire(RequireRowData require) {
			this.require = require;
		}

		public List<RowData> getSupplys() {
			return supplys;
		}

		public void setSupplys(List<RowData> supplys) {
			this.supplys = supplys;
		}
	}
}
