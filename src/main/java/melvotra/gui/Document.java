package melvotra.gui;

/** The application's document, filled by the program */
public interface Document {
}
