package nu.jaldavel.firdesign.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.StringConverter;

import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.app.HouseCurvePreset;
import nu.jaldavel.firdesign.core.ArbitraryCurve;
import nu.jaldavel.firdesign.core.AutoEQSettings;
import nu.jaldavel.firdesign.core.ExternalCrossover;
import nu.jaldavel.firdesign.core.ExternalCrossover.Side;
import nu.jaldavel.firdesign.core.FilterFamily;
import nu.jaldavel.firdesign.core.HouseCurveDesign;
import nu.jaldavel.firdesign.core.ImportedTargetZero;
import nu.jaldavel.firdesign.core.Limits;
import nu.jaldavel.firdesign.core.TargetMode;
import nu.jaldavel.firdesign.core.TransitionShape;

/**
 * The <b>Target</b> panel: choose what the target is — Flat, a dB/octave Slope, a
 * generated Custom house curve, or an Imported curve — plus the optional
 * external-crossover rows. Flat has nothing to set; Slope is one stepper; Custom is a
 * parametric HouseCurveDesign builder (bass boost + treble cut, each with a knee, a
 * stop, and a transition shape); Imported lets you pick a house-curve file and choose
 * its 0 dB point. All controls commit through immutable
 * {@link nu.jaldavel.firdesign.app.DesignModel} updates.
 */
public final class TargetPanel extends VBox {

   private final DesignModel model;

   /** The mode-specific content swapped in next to the picker ({@link #rebuildModeContent}). */
   private final VBox modeContent = new VBox(6);
   /** Unsubscribes the mode-specific listeners on the next rebuild, so a leaving mode
    *  doesn't keep writing to the model. */
   private final List<Runnable> modeUnbind = new ArrayList<>();

   /**
    * @param model the document model.
    */
   public TargetPanel(final DesignModel model) {
      this.model = model;
      setSpacing(6);
      setPadding(new Insets(4, 2, 6, 2));

      final ComboBox<TargetMode> picker = new ComboBox<>();
      picker.getItems().setAll(TargetMode.values());
      // Bidirectional, so the picker and the model's mode stay equal whichever side changes. The
      // mode listener below swaps in the matching content.
      picker.valueProperty().bindBidirectional(model.targetModeProperty());
      picker.setMaxWidth(Double.MAX_VALUE);

      getChildren().addAll(PanelKit.labeled("Target", picker), modeContent);
      getChildren().addAll(externalCrossoverRows());

      // The mode-specific content is rebuilt fresh when the picker (or, in Imported
      // mode, the imported curve) changes rather than patched in place
      model.targetModeProperty().addListener((o, from, to) -> rebuildModeContent());
      // A new or removed curve changes which Imported rows exist (Import vs Replace, the 0 dB
      // controls), so only that mode rebuilds.
      model.importedHouseCurveProperty().addListener((o, from, to) -> {
         if (model.targetModeProperty().get() == TargetMode.IMPORTED) {
            rebuildModeContent();
         }
      });
      rebuildModeContent();
   }

   /** The external-crossover rows: a High-pass and a Low-pass toggle, each revealing
    *  (and synced from the model) its family + order + frequency, which write the
    *  model's {@code ExternalCrossover} on every change. */
   private Node[] externalCrossoverRows() {
      final SideRows high = new SideRows(true);
      final SideRows low = new SideRows(false);
      // Any external-crossover change resyncs both sides, including a change pushed by the other
      // side.
      model.externalCrossoverProperty().addListener((o, from, to) -> {
         high.sync();
         low.sync();
      });
      final List<Node> rows = new ArrayList<>();
      rows.add(subHeader("External crossover"));
      rows.add(PanelKit.hint("Only for a crossover outside FIRDesign that you measured through."));
      rows.addAll(high.rows());
      rows.addAll(low.rows());
      return rows.toArray(Node[]::new);
   }

   /** The rows for one external-crossover side — details visible only when enabled. */
   private final class SideRows {
      private final boolean highPass;
      private final CheckBox on;
      private final ComboBox<FilterFamily> family = new ComboBox<>();
      private final ComboBox<Integer> order = new ComboBox<>();
      private final SimpleDoubleProperty frequency = new SimpleDoubleProperty();
      private final VBox details;
      /** The last enabled settings for this side, so toggling Off keeps what you set. */
      private Side last;
      /** True while a model → control sync is in progress, so widget listeners don't
       *  echo the model's current values back into new {@code Side}s. */
      private boolean syncing;

      SideRows(final boolean highPass) {
         this.highPass = highPass;
         this.on = new CheckBox(highPass ? "High-pass" : "Low-pass");
         // First-enable default: Linkwitz–Riley 4 at a plausible corner
         this.last = new Side(FilterFamily.LINKWITZ_RILEY, 4, highPass ? 80.0 : 2000.0);
         family.getItems().setAll(ExternalCrossover.FAMILIES);
         family.setConverter(BandFields.familyConverter());
         family.setMaxWidth(Double.MAX_VALUE);
         order.setMaxWidth(Double.MAX_VALUE);
         details = new VBox(6,
               PanelKit.labeled("Type", family),
               PanelKit.labeled("Order", order),
               PanelKit.labeled("Frequency (Hz)",
                     PanelKit.stepperField(frequency, 10, Limits.MIN_FREQUENCY, Limits.MAX_FREQUENCY,
                           v -> String.format(Locale.ROOT, "%.0f", v))));
         details.setPadding(new Insets(0, 0, 0, 18));

         // Runs before the listeners below are attached, so the initial values are not pushed into
         // the model.
         sync();

         on.selectedProperty().addListener((o, from, to) -> push());
         family.valueProperty().addListener((o, from, to) -> push());
         order.valueProperty().addListener((o, from, to) -> push());
         frequency.addListener((o, from, to) -> push());
      }

      /** This side's rows: the On toggle and its details. */
      List<Node> rows() {
         return List.of(on, details);
      }

      /** The current external-crossover side read from the model, or {@code null}. */
      private Side current() {
         final ExternalCrossover x = model.externalCrossover();
         return highPass ? x.highPass() : x.lowPass();
      }

      /** Pulls the model state into the controls. The {@code syncing} flag
       *  suppresses the widget listeners, so this can't feed the values it sets back
       *  into fresh {@code Side}s. */
      void sync() {
         syncing = true;
         try {
            final Side s = current();
            // last changes only when the model has this side. While it is off, the controls keep
            // the last enabled settings, and re-enabling restores them.
            if (s != null) last = s;
            on.setSelected(s != null);
            family.setValue(last.family());
            // The order list is refilled for the family before the order is set, so it offers only
            // that family's orders.
            order.getItems().setAll(last.family().orders());
            order.setValue(last.order());
            frequency.set(last.frequency());
            details.setVisible(s != null);
            details.setManaged(s != null);
         } finally {
            // Reset in finally so a throwing control can't leave pushes suppressed for good.
            syncing = false;
         }
      }

      /** Pushes the current controls into the model's external-crossover field. */
      private void push() {
         if (syncing) return;
         // A null family or order falls back to last.
         final FilterFamily fam = family.getValue() != null ? family.getValue() : last.family();
         // validOrder runs the order through the chosen family, so switching family takes care of
         // an order the new family lacks.
         final int ord = fam.validOrder(order.getValue() != null ? order.getValue() : last.order());
         final double hz = PanelKit.clamp(frequency.get(), Limits.MIN_FREQUENCY, Limits.MAX_FREQUENCY);
         last = new Side(fam, ord, hz);
         // Unchecking writes null for this side, but last keeps the values for the next enable.
         final Side side = on.isSelected() ? last : null;
         final ExternalCrossover x = model.externalCrossover();
         model.setExternalCrossover(highPass ? x.withHighPass(side) : x.withLowPass(side));
         // Resyncs so the order list follows a new family and the details show or hide with the
         // toggle.
         sync();
      }
   }

   /** Adds a listener that is removed again on the next mode rebuild. */
   private <T> void watch(final ObservableValue<T> obs, final ChangeListener<? super T> l) {
      obs.addListener(l);
      // The removal is queued so the next rebuild detaches this listener.
      modeUnbind.add(() -> obs.removeListener(l));
   }

   /** Installs the content for the current {@link TargetMode}. */
   private void rebuildModeContent() {
      // Old listeners are removed before the new content is built, so controls of the mode being
      // left stop writing to the model.
      modeUnbind.forEach(Runnable::run);
      modeUnbind.clear();
      modeContent.getChildren().clear();
      switch (model.targetModeProperty().get()) {
         case FLAT -> modeContent.getChildren()
               .add(PanelKit.hint("Flat 0 dB target — Auto-EQ flattens the response."));
         case SLOPE -> modeContent.getChildren().add(slopeRow());
         case CUSTOM -> modeContent.getChildren().addAll(houseBuilder());
         case IMPORTED -> modeContent.getChildren().addAll(importedRows());
         default -> { }
      }
   }

   // ---- Slope -------------------------------------------------------------------

   /** The single dB/octave stepper. */
   private Node slopeRow() {
      final SimpleDoubleProperty prop = new SimpleDoubleProperty(model.autoEQ().targetSlopeDBPerOctave());
      // Writes on every change. The guard in the watch below keeps the model's echo from setting
      // the property again.
      prop.addListener((o, a, b) -> model.setAutoEQ(model.autoEQ().withTargetSlopeDBPerOctave(b.doubleValue())));
      // Model → control, only on a real change
      watch(model.autoEQProperty(), (o, a, b) -> {
         // The exact comparison skips changes to other Auto-EQ fields and the echo of this
         // stepper's own write.
         if (b.targetSlopeDBPerOctave() != prop.get()) prop.set(b.targetSlopeDBPerOctave());
      });
      return PanelKit.labeled("Slope (dB/oct)", PanelKit.stepperField(prop, 0.1,
            -Limits.TARGET_SLOPE_MAX_DB_OCT, Limits.TARGET_SLOPE_MAX_DB_OCT,
            v -> String.format(Locale.ROOT, "%+.1f", v)));
   }

   // ---- Custom: the parametric house-curve builder ------------------------------

   /** The parametric {@link HouseCurveDesign} editor — Preset picker, bass boost, and
    *  treble cut, each a stepper bound through an immutable HouseCurveDesign rebuild. */
   private Node[] houseBuilder() {
      final MenuButton preset = new MenuButton("Preset");
      for (final HouseCurvePreset p : HouseCurvePreset.values()) {
         final MenuItem item = new MenuItem(p.label());
         item.setOnAction(e -> model.applyHouseCurvePreset(p));
         preset.getItems().add(item);
      }
      preset.setMaxWidth(Double.MAX_VALUE);

      return new Node[]{
            PanelKit.labeled("Preset", preset),
            subHeader("Bass boost"),
            houseStepper("Boost (dB)", 0.5, 0, Limits.HOUSE_BASS_BOOST_MAX_DB, "%+.1f", HouseCurveDesign::bassBoostDB,
                  (d, v) -> d.withBassBoostDB(v)),
            houseStepper("Knee (Hz)", 10, 20, 1000, "%.0f", HouseCurveDesign::bassKneeHz,
                  (d, v) -> d.withBassKneeHz(v)),
            houseStepper("Stop (Hz)", 10, 10, 500, "%.0f", HouseCurveDesign::bassStopHz,
                  (d, v) -> d.withBassStopHz(v)),
            shapeRow("Shape", HouseCurveDesign::bassShape, (d, s) -> d.withBassShape(s)),
            subHeader("Treble cut"),
            houseStepper("Cut (dB)", 0.5, -Limits.HOUSE_TREBLE_CUT_MAX_DB, 0, "%+.1f", HouseCurveDesign::trebleCutDB,
                  (d, v) -> d.withTrebleCutDB(v)),
            houseStepper("Knee (Hz)", 100, 200, 20000, "%.0f", HouseCurveDesign::trebleKneeHz,
                  (d, v) -> d.withTrebleKneeHz(v)),
            houseStepper("Stop (Hz)", 100, 1000, 24000, "%.0f", HouseCurveDesign::trebleStopHz,
                  (d, v) -> d.withTrebleStopHz(v)),
            shapeRow("Shape", HouseCurveDesign::trebleShape, (d, s) -> d.withTrebleShape(s)),
      };
   }

   /** A stepper row for one {@link HouseCurveDesign} field: reads through {@code get},
    *  writes through {@code set} onto the shared house-curve record. {@code fmt} is a
    *  printf for the value text. */
   private Node houseStepper(final String label, final double step, final double min, final double max,
                             final String fmt, final ToDoubleFunction<HouseCurveDesign> get,
                             final BiFunction<HouseCurveDesign, Double, HouseCurveDesign> set) {
      final SimpleDoubleProperty prop =
            new SimpleDoubleProperty(get.applyAsDouble(model.houseCurveDesignProperty().get()));
      // Each write starts from the model's latest design, so one stepper changes only its own
      // field and keeps the others' edits.
      prop.addListener((o, a, b) -> model.houseCurveDesignProperty().set(
            set.apply(model.houseCurveDesignProperty().get(), b.doubleValue())));
      watch(model.houseCurveDesignProperty(), (o, a, b) -> {
         final double now = get.applyAsDouble(b);
         // Set only on a real change, so a model update does not feed the same value back into the
         // model.
         if (now != prop.get()) prop.set(now);
      });
      return PanelKit.labeled(label, PanelKit.stepperField(prop, step, min, max,
            v -> String.format(Locale.ROOT, fmt, v)));
   }

   /** A combo for a {@link TransitionShape} (linear / rounded) on one side. */
   private Node shapeRow(final String label, final Function<HouseCurveDesign, TransitionShape> get,
                         final BiFunction<HouseCurveDesign, TransitionShape, HouseCurveDesign> set) {
      final ComboBox<TransitionShape> combo = new ComboBox<>();
      combo.getItems().setAll(TransitionShape.values());
      combo.setConverter(new StringConverter<>() {
         @Override public String toString(final TransitionShape s) {
            return s == null ? "" : s == TransitionShape.ROUNDED ? "Rounded" : "Linear";
         }
         @Override public TransitionShape fromString(final String s) { return null; }
      });
      combo.setValue(get.apply(model.houseCurveDesignProperty().get()));
      combo.setMaxWidth(Double.MAX_VALUE);
      combo.valueProperty().addListener((o, a, b) -> {
         // A null selection writes nothing.
         if (b != null) model.houseCurveDesignProperty().set(
               set.apply(model.houseCurveDesignProperty().get(), b));
      });
      watch(model.houseCurveDesignProperty(), (o, a, b) -> combo.setValue(get.apply(b)));
      return PanelKit.labeled(label, combo);
   }

   // ---- Imported ---------------------------------------------------------------

   /** The Imported house-curve controls: an import / replace button, and (once a curve
    *  is loaded) a Remove button plus the {@link #zeroChoice 0 dB point} controls that
    *  place the curve against the chart's 0 line. */
   private Node[] importedRows() {
      // Whether a curve is loaded decides which rows are built; the Imported rebuild on a curve
      // change keeps this current.
      final boolean has = model.importedHouseCurveProperty().get() != null;
      final Button importBtn = new Button(has ? "Replace house curve…" : "Import house curve…");
      importBtn.setMaxWidth(Double.MAX_VALUE);
      importBtn.setOnAction(e -> chooseHouseCurve());
      if (!has) {
         return new Node[]{
               PanelKit.hint("Import an FRD house curve (.frd) as the target — phase is ignored."),
               importBtn
         };
      }
      final Button remove = new Button("Remove");
      remove.setOnAction(e -> model.removeHouseCurve());
      return new Node[]{
            importBtn,
            remove,
            subHeader("0 dB point"),
            zeroChoice(),
            zeroNote()
      };
   }

   /** "0 dB at [freq] Hz" / "As in file" — where the curve sits against the chart's 0
    *  line. "0 dB at" shifts the curve so it reads 0 dB there; "As in file" leaves its
    *  values untouched. Drives the model's {@code importedTargetZeroProperty}. */
   private Node zeroChoice() {
      final ToggleGroup group = new ToggleGroup();
      final RadioButton at = new RadioButton("0 dB at");
      final RadioButton asFile = new RadioButton("As in file");
      at.setToggleGroup(group);
      asFile.setToggleGroup(group);

      final SimpleDoubleProperty hz = new SimpleDoubleProperty(model.importedTargetZeroProperty().get().atHz());
      final Node field = frequencyStepper(hz);
      final HBox atRow = new HBox(6, at, field, new Label("Hz"));
      atRow.setAlignment(Pos.CENTER_LEFT);

      // Model → controls: select the radio matching the model, sync the step field
      final Runnable sync = () -> {
         final ImportedTargetZero z = model.importedTargetZeroProperty().get();
         (z.asInFile() ? asFile : at).setSelected(true);
         if (z.atHz() != hz.get()) hz.set(z.atHz());
         // The frequency applies only in "0 dB at" mode, so it is disabled for "As in file".
         field.setDisable(z.asInFile());
      };
      sync.run();

      // Controls → model, only on a real change (guards against echo loops)
      group.selectedToggleProperty().addListener((o, a, b) -> {
         // A null toggle, as seen mid-switch, is ignored.
         if (b == null) return;
         final ImportedTargetZero z = model.importedTargetZeroProperty().get();
         final boolean asInFile = b == asFile;
         if (z.asInFile() != asInFile) model.importedTargetZeroProperty().set(z.withAsInFile(asInFile));
      });
      hz.addListener((o, a, b) -> {
         final ImportedTargetZero z = model.importedTargetZeroProperty().get();
         if (z.atHz() != b.doubleValue()) model.importedTargetZeroProperty().set(z.withAtHz(b.doubleValue()));
      });
      // Registered through watch so it is dropped on the next rebuild.
      watch(model.importedTargetZeroProperty(), (o, a, b) -> sync.run());

      Tooltip.install(atRow, new Tooltip("The curve is shifted so it reads 0 dB at this frequency; "
            + "that point sits on the chart's 0 line."));
      Tooltip.install(asFile, new Tooltip("The file's values are used exactly as written; "
            + "where the file reads 0 dB sits on the chart's 0 line."));
      return new VBox(4, atRow, asFile);
   }

   /** A plain note shown only when "As in file" is chosen and the curve never reads
    *  0 dB. Invisible otherwise, so it takes no space. */
   private Node zeroNote() {
      final Label note = PanelKit.hint("");
      note.setWrapText(true);
      final Runnable sync = () -> {
         final ArbitraryCurve c = model.importedHouseCurveProperty().get();
         // Shown only for "As in file" with a curve that never reaches 0 dB.
         final boolean show = model.importedTargetZeroProperty().get().asInFile()
               && ImportedTargetZero.neverReadsZero(c);
         if (show) {
            final double[] span = ImportedTargetZero.span(c);
            note.setText(String.format(Locale.ROOT,
                  "This file never reads 0 dB (it lies between %.1f and %.1f dB), so it has no 0 dB "
                        + "to put on the 0 line. Choose “0 dB at %s Hz” to use its shape.",
                  span[0], span[1], fmtZeroHz(model.importedTargetZeroProperty().get().atHz()))
                  .replace('-', '−'));
         }
         note.setVisible(show);
         // Managed follows visibility, so the hidden note leaves no gap.
         note.setManaged(show);
      };
      sync.run();
      watch(model.importedTargetZeroProperty(), (o, a, b) -> sync.run());
      watch(model.importedHouseCurveProperty(), (o, a, b) -> sync.run());
      return note;
   }

   /** Open a FileChooser filtered to {@code .frd}; on a pick, hand the file to the
    *  model's import. */
   private void chooseHouseCurve() {
      final FileChooser chooser = new FileChooser();
      chooser.setTitle("Import house curve");
      chooser.getExtensionFilters().setAll(new FileChooser.ExtensionFilter("FRD curve", "*.frd"));
      // Without a scene, the dialog opens with no owner window.
      final Window window = getScene() == null ? null : getScene().getWindow();
      final File file = chooser.showOpenDialog(window);
      if (file != null) {
         model.importHouseCurve(file.toPath());
      }
   }

   // ---- 0 dB-point stepper (1/6-octave steps) ----------------------------------

   /** The 0 dB-point field's text: one decimal below 100 Hz when the value isn't within
    *  0.05 of a whole number, otherwise {@link BandFields#fmtFreq}. */
   static String fmtZeroHz(final double f) {
      // Below 100 Hz, a value at least 0.05 from a whole number keeps one decimal, so 31.5 shows
      // as "31.5". A value such as 99.98 is within 0.05 of 100 and goes to fmtFreq, as does
      // anything from 100 up.
      if (f < 100 && Math.abs(f - Math.rint(f)) >= 0.05) {
         return String.format(Locale.ROOT, "%.1f", f);
      }
      return BandFields.fmtFreq(f);
   }

   /** A frequency field plus −/+ buttons that step it by 1/6 octave, clamped to 1–32000 Hz. */
   private static Node frequencyStepper(final DoubleProperty hz) {
      // 2^(1/6) ≈ 1.1225. From 1000 Hz, plus gives about 1122.5 and minus about 890.9, and six
      // presses double or halve the value.
      final double sixth = Math.pow(2.0, 1.0 / 6.0);
      final TextField field = new TextField();
      field.setPrefWidth(74);
      BandFields.bindField(field, hz, BandFields::parseFreq, TargetPanel::fmtZeroHz,
            Limits.MIN_FREQUENCY, Limits.MAX_FREQUENCY);
      final Button minus = stepButton("−",
            () -> hz.set(PanelKit.clamp(hz.get() / sixth, Limits.MIN_FREQUENCY, Limits.MAX_FREQUENCY)));
      final Button plus = stepButton("+",
            () -> hz.set(PanelKit.clamp(hz.get() * sixth, Limits.MIN_FREQUENCY, Limits.MAX_FREQUENCY)));
      final HBox box = new HBox(4, field, minus, plus);
      box.setAlignment(Pos.CENTER_LEFT);
      return box;
   }

   private static Button stepButton(final String text, final Runnable action) {
      final Button b = new Button(text);
      b.setMinWidth(26);
      // Kept out of keyboard focus traversal.
      b.setFocusTraversable(false);
      b.setOnAction(e -> action.run());
      return b;
   }

   private static Label subHeader(final String text) {
      final Label l = new Label(text);
      l.setStyle("-fx-font-weight: bold; -fx-font-size: 11px;");
      l.setPadding(new Insets(4, 0, 0, 0));
      return l;
   }
}
