/*
 * Paging defaults: pages are numbered from 1, and the page size is 4.
 */
package app.constants;

public class ListPaging {
     public static int firstPage = 1;
     public static int pageSize = 4;
} //ListPaging
