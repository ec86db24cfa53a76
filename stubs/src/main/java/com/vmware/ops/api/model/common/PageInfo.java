// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.common;

public class PageInfo {

   private int page;
   private final int pageSize;

   /** The first page of 1000 entries. */
   public PageInfo() {
      this(0, 1000, 1000);
   }

   /** The total count is filled by the server in answers; a query only uses the page and its size. */
   public PageInfo(int page, int pageSize, int totalCount) {
      // The total count is dropped here, unlike the real class, which keeps and answers it.
      this.page = page;
      this.pageSize = pageSize;
   }

   public int getPage() {
      return page;
   }

   public void setPage(int page) {
      this.page = page;
   }

   public int getPageSize() {
      return pageSize;
   }
}
