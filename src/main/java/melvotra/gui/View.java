package melvotra.gui;

/** A view of the application's document, filled by the program */
public interface View {
}
