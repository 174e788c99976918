/*
 * Plain data holder of a ticket's number, title and note.
 */
package app.model;

public class Ticket {

    public int number;
    public String title;
    public String note;

}
