package nu.jaldavel.firdesign.ui;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.skin.SliderSkin;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import nu.jaldavel.firdesign.app.BandModel;
import nu.jaldavel.firdesign.app.BankModel;
import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.core.BandType;
import nu.jaldavel.firdesign.core.FilterFamily;
import nu.jaldavel.firdesign.core.Limits;

/** The 16-strip parametric console plus the bank chip rail. */
public final class BandConsole extends VBox {

    /** One fader strip per band of the active bank. */
    private final HBox strips = new HBox(4);

    /** Holds the gain-range chip beside the faders. */
    private final VBox gutter = new VBox();
    /** Fader nodes by band, so a selection change restyles without a rebuild. */
    private final Map<BandModel, Region> stripFor = new IdentityHashMap<>();

    /** Per-band listener removers wired in {@link #buildStrip}; {@link #rebuildStrips}
     *  detaches them all on each rebuild so none accumulate across bank/type
     *  changes. Keyed by band so {@link #replaceStrip} detaches only that band's
     *  listeners. */
    private final Map<BandModel, List<Runnable>> teardowns = new IdentityHashMap<>();

    /** Per-bank gain-fader range (±dB) picked by the user, keyed by BankModel so it
     *  follows the bank on reorder. Banks not in here use the default from
     *  {@link #gainRangeFor}. */
    private final Map<BankModel, Double> gainRangeByBank = new IdentityHashMap<>();
    private VBox bankChips;
    /**
     * The options in the gutter menu, in dB either side of zero.
     */
    private static final int[] GAIN_RANGES = { 6, 12, 24 };

    private final DesignModel model;

    public BandConsole(DesignModel model) {
        this.model = model;

        // The fader faceplate: the gain-range gutter plus the faders.
        getChildren().setAll(faderArea());
        setStyle("-fx-background-color: -fx-background;");

        // Bank order is unchanged here, so the chips only need re-tinting. A change to the list
        // itself, in the next line, must rebuild them because each chip holds its index.
        model.activeBankIndexProperty().addListener((o, a, b) -> { rebuildStrips(); restyleChips(); });
        model.banks().addListener((ListChangeListener<BankModel>) c -> { rebuildStrips(); rebuildBankChips(); });
        model.selectedBandIDProperty().addListener((o, a, b) -> refreshSelection());

        rebuildStrips();
    }

    /** The column of bank chips (enable checkbox + name), one per bank. */
    public Region bankChipsColumn() {
        bankChips = new VBox(4.0);
        rebuildBankChips();
        return bankChips;
    }

    /** (Re)build one chip per bank in the model's {@code banks} order (enable check +
     *  name). Position IS the bank order, so a structural change (add/remove/reorder)
     *  refills all the chips; the active/bypassed tint is applied by
     *  {@link #restyleChips}. */
    private void rebuildBankChips() {
        // Null until bankChipsColumn is first called.
        if (bankChips == null) return;                    // column not created yet
        bankChips.getChildren().clear();
        for (int i = 0; i < model.banks().size(); i++) {
            bankChips.getChildren().add(bankChip(i));
        }
        restyleChips();
    }

    private void restyleChips() {
        if (bankChips == null) return;
        javafx.collections.ObservableList<Node> kids = bankChips.getChildren();
        // Bounded by both sizes so a chip list and a banks list of different lengths cannot index
        // past either. Every child is built by bankChip, so the cast holds.
        for (int i = 0; i < kids.size() && i < model.banks().size(); i++) {
            styleChip((HBox) kids.get(i), model.banks().get(i), i);
        }
    }

    private Region bankChip(int idx) {
        BankModel b = model.banks().get(idx);
        // The enable checkbox (matching the per-strip "on" checkbox) beside the
        // bank name.
        CheckBox on = new CheckBox();
        on.setSelected(!b.bypassed.get());                        // checked = active
        // Checkbox and bypassed drive each other. The echo stops because each side is set only to
        // the value the other already holds.
        on.selectedProperty().addListener((o, a, sel) -> b.bypassed.set(!sel));
        b.bypassed.addListener((o, a, byp) -> on.setSelected(!byp));

        Label name = new Label();
        name.textProperty().bind(b.name);                         // tracks renames

        HBox c = new HBox(4.0, on, name);
        c.setAlignment(Pos.CENTER_LEFT);
        c.setMaxWidth(Double.MAX_VALUE);
        c.setPadding(new Insets(3, 8, 3, 6));
        // Double-click the chip to rename inline; a single click selects the bank.
        c.setOnMouseClicked(e -> {
            // idx is the chip's position when it was built. It stays valid only because any change
            // to the banks list rebuilds every chip. The first click of a double-click arrives
            // with count 1, so it also selects the bank.
            if (e.getClickCount() == 2) startRename(c, name, b);
            else model.activeBankIndexProperty().set(idx);
        });
        // Right-click → reset this bank to flat (after confirmation).
        c.setOnContextMenuRequested(e -> {
            javafx.scene.control.MenuItem reset = new javafx.scene.control.MenuItem("Reset bank to flat…");
            reset.setOnAction(a -> confirmReset(b));
            new javafx.scene.control.ContextMenu(reset).show(c, e.getScreenX(), e.getScreenY());
        });
        styleChip(c, b, idx);
        b.bypassed.addListener((o, a, byp) -> styleChip(c, b, idx)); // bypass re-tints
        return c;
    }

    /** Tint: blue with a thicker border when active, grey when not; faded when
     *  bypassed. */
    private void styleChip(HBox c, BankModel b, int idx) {
        // Active is judged by position, matching the chip's captured index.
        boolean active = idx == model.activeBankIndexProperty().get();
        boolean bypassed = b.bypassed.get();
        c.setStyle("-fx-background-radius: 5; -fx-border-radius: 5; "
                + (active
                   ? "-fx-background-color: #d6e6ff; -fx-border-color: #4aa3ff; -fx-border-width: 1.5;"
                   : "-fx-background-color: #eceef1; -fx-border-color: #cfd4db; -fx-border-width: 1;")
                + (bypassed ? " -fx-opacity: 0.5;" : ""));  // whole tinted box greys out
    }

    /** Swap the chip's name Label for a TextField (double-click to rename). Enter
     *  or focus-out commits; committing swaps the label back in, and the label's
     *  {@code textProperty().bind(b.name)} updates it for free. */
    private void startRename(HBox chip, Label name, BankModel b) {
        // If the label is already swapped out, an editor is open. Return instead of mounting a
        // second one.
        int li = chip.getChildren().indexOf(name);
        if (li < 0) return;
        TextField tf = new TextField(b.name.get());
        tf.setPrefWidth(96);
        Runnable commit = () -> {
            // Commit runs twice after Enter: once from the action, then again when the swapped-out
            // field loses focus. The editor is then no longer in the chip, so the second run
            // returns here.
            int ti = chip.getChildren().indexOf(tf);
            if (ti < 0) return;
            String n = tf.getText().trim();
            // Trimmed text is stored. A blank entry leaves the name unchanged but still closes the
            // editor.
            if (!n.isEmpty()) b.name.set(n);          // empty keeps the old name
            chip.getChildren().set(ti, name);         // unmount the editor → label back
        };
        tf.setOnAction(e -> commit.run());
        tf.focusedProperty().addListener((o, a, f) -> { if (!f) commit.run(); });
        chip.getChildren().set(li, tf);
        tf.requestFocus();
        tf.selectAll();
    }

    /** Ask before resetting a bank's 16 bands to flat. */
    private void confirmReset(BankModel b) {
        if (b == null) return;
        javafx.scene.control.Alert a = new javafx.scene.control.Alert(
                javafx.scene.control.Alert.AlertType.CONFIRMATION,
                "Reset all 16 bands of \"" + b.name.get() + "\" to flat?",
                javafx.scene.control.ButtonType.CANCEL, javafx.scene.control.ButtonType.OK);
        a.setHeaderText(null);
        // Blocks until the dialog closes. Only OK resets.
        a.showAndWait().ifPresent(bt -> {
            if (bt == javafx.scene.control.ButtonType.OK) {
                b.resetBands();
                // Only the active bank has strips on screen, so other banks need no repaint.
                if (b == model.activeBank()) rebuildStrips();   // repaint if it's the active bank
            }
        });
    }

    /** Width left free for the sidebar when centring the fader block. */
    private static final double SIDEBAR_W = 112 + 2 * 5;

    /** The gain-range gutter and the fader strips, centred as one block in the
     *  panel width left over after the sidebar. */
    private Region faderArea() {
        strips.setPadding(new Insets(4, 8, 6, 0));
        strips.setAlignment(Pos.TOP_LEFT);
        HBox block = new HBox(scaleGutter(), strips);    // gutter+faders block, centered as a unit
        Region lead = new Region();                        // flexible lead spacer
        HBox row = new HBox(lead, block);
        row.setAlignment(Pos.CENTER_LEFT);
        // Lead width is half of what the row leaves after the block and the sidebar, floored at 0.
        // With row 1000, block 760 and sidebar 122, it is (1000 − 760 − 122) / 2 = 59.
        lead.prefWidthProperty().bind(Bindings.createDoubleBinding(
                () -> Math.max(0, (row.getWidth() - block.getWidth() - SIDEBAR_W) / 2),
                row.widthProperty(), block.widthProperty()));
        VBox.setVgrow(row, Priority.ALWAYS);             // fills the height
        return row;
    }

    /** The ±dB gutter — a clickable chip showing the active bank's current
     *  gain-fader range, with a dropdown of the three options. Each bank owns its own
     *  range ({@link #gainRangeByBank}); switching banks re-reads it and repaints via
     *  {@link #rebuildStrips}. */
    private Region scaleGutter() {
        gutter.setAlignment(Pos.TOP_CENTER);
        gutter.setPrefWidth(34);
        gutter.setMaxHeight(Double.MAX_VALUE);
        refreshGutter();
        return gutter;
    }

    /** Rebuild the gutter chip; clicking it opens the ±6/12/24 range menu under
     *  the chip. */
    private void refreshGutter() {
        // All range options are whole numbers, so the int cast drops nothing shown.
        int rng = (int) gainRange();
        Label chip = new Label("±" + rng);
        chip.setTooltip(new Tooltip("Gain fader range for this bank (±6 / ±12 / ±24 dB)"));
        chip.setStyle("-fx-font-size: 9px; -fx-cursor: hand; -fx-text-fill: -fx-mid-text-color; "
                + "-fx-background-color: #eceef1; -fx-border-color: #cfd4db; -fx-border-width: 1; "
                + "-fx-background-radius: 3; -fx-border-radius: 3; -fx-padding: 1 4 1 4;");

        javafx.scene.control.ContextMenu menu = new javafx.scene.control.ContextMenu();
        for (int opt : GAIN_RANGES) {
            javafx.scene.control.MenuItem mi = new javafx.scene.control.MenuItem("± " + opt + " dB");
            mi.setOnAction(e -> {
                // The active bank is read at click time, so the choice goes to whichever bank is
                // active then.
                BankModel b = model.activeBank();
                if (b == null) return;
                // Keyed by bank identity, this value overrides the position-based default from
                // then on.
                gainRangeByBank.put(b, (double) opt);   // per-bank choice
                rebuildStrips();                       // repaint the gutter + faders
            });
            menu.getItems().add(mi);
        }
        chip.setOnMouseClicked(e -> menu.show(chip, javafx.geometry.Side.BOTTOM, 0, 0));

        gutter.getChildren().setAll(chip);
    }

    /** The active bank's gain-fader range (±dB) — drives the GAIN faders and the
     *  gutter chip. */
    private double gainRange() {
        return gainRangeFor(model.activeBank());
    }

    /** A bank's gain-fader range: its chosen value once the user picks one, else the
     *  default — the last bank ±24, the rest ±12. */
    private double gainRangeFor(BankModel b) {
        if (b == null) return 12;
        Double v = gainRangeByBank.get(b);
        if (v != null) return v;   // picked from the dropdown
        // The default comes from position, so reordering can change the default for banks without
        // a pick. A picked value is keyed by identity and follows its bank.
        return model.banks().indexOf(b) == model.banks().size() - 1 ? 24 : 12;
    }

    private void rebuildStrips() {
        refreshGutter();    // the active bank's gain range may have changed
        // Run every remover before clearing, so no old strip's listeners stay on the band
        // properties.
        teardowns.values().forEach(l -> l.forEach(Runnable::run)); // detach last pass
        teardowns.clear();
        strips.getChildren().clear();
        stripFor.clear();
        BankModel bank = model.activeBank();
        // With no active bank the console shows no strips, and the gutter shows the ±12 default.
        if (bank == null) return;
        for (BandModel band : bank.bands()) strips.getChildren().add(buildStrip(band));
        refreshSelection();
    }

    /** Rebuild ONE band's strip after a structural change (type / family / order),
     *  swapping it in place. Every other band's strip is untouched. */
    private void replaceStrip(BandModel band) {
        Region old = stripFor.get(band);
        // A band whose strip is not on screen, e.g. one from another bank, is ignored.
        if (old == null) return;                                  // no strip for this band
        int idx = strips.getChildren().indexOf(old);
        if (idx < 0) return;
        // Remove this band's removers before buildStrip files a fresh list under the same key.
        // Otherwise the old listeners would stay attached and their remover list would be lost.
        List<Runnable> td = teardowns.remove(band);               // detach old listeners
        if (td != null) td.forEach(Runnable::run);                // before rebuilding
        strips.getChildren().set(idx, buildStrip(band));
        refreshSelection();
    }

    /** One strip: the type chip, a vertical fader with a value cap, the secondary
     *  fields and the enable checkbox. */
    private Region buildStrip(BandModel band) {
        // Collect this strip's listeners so rebuild/replaceStrip can detach them.
        List<Runnable> td = new ArrayList<>();
        // Replaces any earlier list for this band without running it. Callers must have detached
        // that list first, as rebuildStrips and replaceStrip do.
        teardowns.put(band, td);

        // The mode is fixed when the strip is built. A type change rebuilds the strip, so mode,
        // range and colours all follow the new type.
        FaderMode mode = modeOf(band.type.get());

        // Top: dropdown chip showing "<short type> ▾", color-coded by the fader
        // behaviour; click to pick the band's type.
        Label typeChip = new Label(shortType(band.type.get()) + "  ▾");
        typeChip.setAlignment(Pos.CENTER);
        typeChip.setMaxWidth(Double.MAX_VALUE);   // fill the strip width
        typeChip.setStyle(chipStyle(band.type.get()) + " -fx-font-weight: bold; -fx-font-size: 11px; "
                + "-fx-text-fill: " + typeTextColor(band.type.get()) + ";");
        // Consumed so the click goes no further up the scene.
        typeChip.setOnMouseClicked(e -> {
            model.selectedBandIDProperty().set(band.id());
            typeMenu(band).show(typeChip, javafx.geometry.Side.BOTTOM, 0, 0);
            e.consume();
        });

        // The fader: gain spans the bank's ±range, frequency runs on a log2 scale,
        // phase over ±180°.
        double[] r = mode == FaderMode.GAIN
                ? new double[] { -gainRange(), gainRange() }   // per-bank reach (±6/12/24)
                : mode.range();
        // The model value may lie outside the fader's reach (e.g. 18 dB on a ±12 bank). The fader
        // then sits at the end stop and the model keeps 18.
        Slider fader = new Slider(r[0], r[1], clampTo(mode.read(band), r));
        fader.setOrientation(Orientation.VERTICAL);
        fader.setPrefHeight(FADER_H);
        fader.setMinHeight(60);
        // Double-click the fader resets the band; the filter consumes that press so
        // the Slider never sees it.
        fader.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            // Consumed in the filter, so the Slider never receives this press.
            if (e.getClickCount() == 2) { resetBand(band, mode); e.consume(); }
        });

        // A guard so the two-way sync can't ping-pong; model changes don't move
        // the fader while it is being dragged.
        boolean[] guard = { false };
        javafx.beans.property.DoubleProperty primary = mode.primary(band);
        ChangeListener<Number> fromModel = (o, a, n) -> {
            // While the user drags, model changes leave the fader alone. The value cap still
            // follows them through its own listener.
            if (!guard[0] && (!fader.isValueChanging())) {
                guard[0] = true;
                fader.setValue(clampTo(mode.read(band), r));
                guard[0] = false;
            }
        };
        primary.addListener(fromModel);
        td.add(() -> primary.removeListener(fromModel));
        fader.valueProperty().addListener((o, a, v) -> {
            if (guard[0]) return;
            guard[0] = true;
            mode.write(band, v.doubleValue());
            guard[0] = false;
        });
        VBox.setVgrow(fader, Priority.ALWAYS);   // fader absorbs spare panel height

        // The value cap: a read-only number in the skinned thumb, tracking the
        // model value. Transparent to the mouse so the slider keeps every
        // interaction.
        Label cap = new Label(mode.readout(band));
        cap.setMouseTransparent(true);
        cap.setMinWidth(34);
        cap.setAlignment(Pos.CENTER);
        cap.setStyle("-fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 10px;");
        fader.setSkin(new ValueCapSkin(fader, cap, capColor(band.type.get())));
        ChangeListener<Number> capL = (o, a, n) -> cap.setText(mode.readout(band));
        primary.addListener(capL);
        td.add(() -> primary.removeListener(capL));

        Region secondary = secondaryFields(band, mode, td);

        // Bottom: enable checkbox.
        CheckBox on = new CheckBox();
        on.selectedProperty().bindBidirectional(band.enabled);

        // Structural listeners → rebuild just THIS strip on a type / family / order
        // change.
        ChangeListener<BandType> typeL = (o, a, n) -> replaceStrip(band);
        // These three listeners fire replaceStrip, which runs this strip's removers, including
        // these, before building the new strip.
        band.type.addListener(typeL);      td.add(() -> band.type.removeListener(typeL));
        ChangeListener<FilterFamily> famL = (o, a, n) -> replaceStrip(band);
        band.family.addListener(famL);     td.add(() -> band.family.removeListener(famL));
        ChangeListener<Number> ordL = (o, a, n) -> replaceStrip(band);
        band.order.addListener(ordL);      td.add(() -> band.order.removeListener(ordL));

        VBox box = new VBox(3, typeChip, fader, secondary, on);
        box.setAlignment(Pos.TOP_CENTER);
        // Pin the strip to a fixed width (min = pref = max).
        box.setMinWidth(STRIP_W);
        box.setPrefWidth(STRIP_W);
        box.setMaxWidth(STRIP_W);
        // A capture-phase filter on the strip runs before any child's handlers, so the band is
        // selected even when the fader's double-click filter or the type chip consumes the event.
        box.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            model.selectedBandIDProperty().set(band.id());   // click a strip to select
        });
        stripFor.put(band, box);
        return box;
    }

    /** The fields under a fader, shown only as relevant for the current
     *  type/family:
     *   • frequency — editable, unless the fader itself is the frequency;
     *   • the read-only family tag, for types that support a family;
     *   • Q — editable, where the type/family uses it. */
    private Region secondaryFields(BandModel band, FaderMode mode, List<Runnable> td) {
        VBox secondary = new VBox(1);
        secondary.setAlignment(Pos.CENTER);

        // In FREQ mode the fader already shows the frequency, so no second field is added.
        if (mode != FaderMode.FREQ) {
            secondary.getChildren().add(editableValue("f ", band.frequency, BandFields::fmtFreq,
                    BandFields::parseFreq, FREQ_STEP, /*mult*/true, Limits.MIN_FREQUENCY, Limits.MAX_FREQUENCY,
                    td));
        }
        if (BandFields.supportsFamily(band.type.get())) {
            // Read-only: the family tag, plus the order number where there is one.
            Label fam = new Label(familyTag(band));
            fam.setStyle("-fx-font-size: 9px; -fx-font-weight: bold; -fx-text-fill: #444a52;");
            secondary.getChildren().add(fam);
        }
        if (BandFields.usesQ(band.type.get(), band.family.get())) {
            secondary.getChildren().add(editableValue("Q ", band.q, v -> String.format("%.2f", v),
                    BandFields::parsePlain, Q_STEP, /*mult*/false, Limits.Q_MIN, Limits.Q_MAX, td));
        }
        return secondary;
    }

    /** A small value label under a fader (frequency / Q). Clicking swaps it for a
     *  TextField; Enter or focus-out commits, clamped to (lo,hi), and empty/invalid
     *  input keeps the value. Scrolling over it nudges the value by {@code step} —
     *  multiplied when {@code mult}, else added — clamped to the same (lo,hi). */
    private Region editableValue(String tag, javafx.beans.property.DoubleProperty prop,
                                 java.util.function.DoubleFunction<String> fmt,
                                 java.util.function.ToDoubleFunction<String> parse,
                                 double step, boolean mult, double lo, double hi,
                                 List<Runnable> td) {
        Label lbl = new Label(tag + fmt.apply(prop.get()));
        lbl.setStyle("-fx-font-size: 9px; -fx-text-fill: #333a42; -fx-cursor: hand;");
        // Reads prop again rather than using the new value, so the label always shows the
        // property's current value.
        ChangeListener<Number> refresh = (o, a, n) -> lbl.setText(tag + fmt.apply(prop.get()));
        prop.addListener(refresh);
        td.add(() -> prop.removeListener(refresh));   // detach on strip teardown

        HBox holder = new HBox(lbl);
        holder.setAlignment(Pos.CENTER);
        lbl.setOnMouseClicked(me -> {
            me.consume();
            // Trimmed because the formatted text may carry padding that the editor should not
            // show.
            TextField tf = new TextField(fmt.apply(prop.get()).trim());
            tf.setPrefWidth(40);
            Runnable commit = () -> {
                // Only a value the parser returns is written. Otherwise the property keeps its
                // value.
                BandFields.parseClampedField(parse, tf.getText(), lo, hi)
                        .ifPresent(v -> prop.set(v));
                // As in the bank rename, the focus-loss run after Enter finds the field already
                // unmounted and only re-sets the same parsed value.
                if (holder.getChildren().contains(tf)) holder.getChildren().setAll(lbl);
            };
            tf.setOnAction(a -> commit.run());
            tf.focusedProperty().addListener((o, a, f) -> { if (!f) commit.run(); });
            holder.getChildren().setAll(tf);
            tf.requestFocus();
            tf.selectAll();
        });
        lbl.setOnScroll(se -> {
            // Only the sign of the scroll matters. One notch on frequency gives 1000 → 1059.5 Hz
            // up or 943.9 Hz down. On Q it gives 0.70 → 0.75.
            double dir = Math.signum(se.getDeltaY());
            // A purely horizontal scroll has no vertical delta and changes nothing.
            if (dir == 0) return;
            double v = prop.get();
            prop.set(Limits.clamp(mult ? v * Math.pow(step, dir) : v + step * dir, lo, hi));
            se.consume();
        });
        return holder;
    }

    /** Restyle every strip's frame to show which one is selected. */
    private void refreshSelection() {
        BandModel sel = model.selectedBand();
        for (var en : stripFor.entrySet()) {
            // Compared by identity. With no selected band, every strip gets the unselected style.
            boolean s = en.getKey() == sel;
            // Selected = a soft blue tint + a blue rounded border. Unselected keeps a
            // TRANSPARENT border (no layout jump) and no fill.
            en.getValue().setStyle((s
                    ? "-fx-background-color: #eef5ff; -fx-border-color: #4aa3ff; -fx-border-width: 2;"
                    : "-fx-border-color: transparent; -fx-border-width: 2;")
                    + " -fx-border-radius: 6; -fx-background-radius: 6; -fx-padding: 2 2 4 2;");
        }
    }

    /** What a strip's fader drives: gain, frequency or phase. */
    private enum FaderMode {
        GAIN { double[] range() { return new double[] { -12, 12 }; }
               double read(BandModel b) { return b.gainDB.get(); }
               void write(BandModel b, double v) { b.gainDB.set(v); }
               javafx.beans.property.DoubleProperty primary(BandModel b) { return b.gainDB; }
               String readout(BandModel b) { return String.format("%+.1f", b.gainDB.get()); } },
        /**
         * The fader works in log2(Hz), so each octave gets equal travel. 20 Hz is 4.32, 1 kHz is
         * 9.97 and 20 kHz is 14.29.
         */
        FREQ { double[] range() { return new double[] { LOG2_FMIN, LOG2_FMAX }; }
               double read(BandModel b) { return log2(b.frequency.get()); }
               void write(BandModel b, double v) { b.frequency.set(Math.pow(2, v)); }
               javafx.beans.property.DoubleProperty primary(BandModel b) { return b.frequency; }
               String readout(BandModel b) { return BandFields.fmtFreq(b.frequency.get()); } },
        PHASE { double[] range() { return new double[] { -180, 180 }; }
               double read(BandModel b) { return b.phaseDegrees.get(); }
               void write(BandModel b, double v) { b.phaseDegrees.set(v); }
               javafx.beans.property.DoubleProperty primary(BandModel b) { return b.phaseDegrees; }
               String readout(BandModel b) { return String.format("%.0f°", b.phaseDegrees.get()); } };
        abstract double[] range();
        abstract double read(BandModel b);
        abstract void write(BandModel b, double v);
        abstract javafx.beans.property.DoubleProperty primary(BandModel b);
        abstract String readout(BandModel b);
    }

    /** Double-click reset of a fader: back to 0 dB / 1 kHz / 0°. */
    private static void resetBand(BandModel b, FaderMode mode) {
        switch (mode) {
            case GAIN  -> b.gainDB.set(0.0);
            case FREQ  -> b.frequency.set(1000.0);
            case PHASE -> b.phaseDegrees.set(0.0);
        }
    }

    /** Type-chip menu: pick any BandType for this band. */
    private javafx.scene.control.ContextMenu typeMenu(BandModel band) {
        javafx.scene.control.ContextMenu menu = new javafx.scene.control.ContextMenu();
        for (BandType bt : BandType.values()) {
            javafx.scene.control.MenuItem mi = new javafx.scene.control.MenuItem(BandFields.typeName(bt));
            // Setting the type fires the strip's type listener, which rebuilds this strip.
            mi.setOnAction(a -> band.type.set(bt));
            menu.getItems().add(mi);
        }
        return menu;
    }

    // --- scalar helpers ---

    private static double log2(double x) { return Math.log(x) / Math.log(2); }

    /**
     * Fader bounds for FREQ, from 20 Hz to 20 kHz in log2 units.
     */
    private static final double LOG2_FMIN = log2(20.0), LOG2_FMAX = log2(20000.0);

    private static double clampTo(double v, double[] r) { return Math.max(r[0], Math.min(r[1], v)); }

    private static String shortType(BandType t) {
        if (t == null) return "";
        // The switch covers every BandType, so adding a constant makes this fail to compile until
        // it gets a code.
        return switch (t) {
            case PEAK -> "PK"; case LOW_SHELF -> "LS"; case HIGH_SHELF -> "HS";
            case LOW_PASS -> "LP"; case HIGH_PASS -> "HP";
            case ALL_PASS -> "AP"; case PHASE_EQ -> "PH";
            case LINEARIZE -> "Lin";
        };
    }

    /** The read-only family tag for the secondary row: the family's short code, plus
     *  the order number when the type/family has one (e.g. "BW4"). */
    private static String familyTag(BandModel b) {
        BandType t = b.type.get();
        if (!BandFields.supportsFamily(t)) return "";
        String f = familyShort(b.family.get());
        // E.g. BUTTERWORTH at order 4 gives "BW4". Families with no order show the code alone.
        return BandFields.hasOrder(t, b.family.get()) ? f + b.order.get() : f;
    }

    /** Short strip code for a family: BiQ / BW / LR / Bes / Brk. */
    private static String familyShort(FilterFamily f) {
        if (f == null) return "";
        return switch (f) {
            case BIQUAD        -> "BiQ";
            case BUTTERWORTH   -> "BW";
            case LINKWITZ_RILEY -> "LR";
            case BESSEL        -> "Bes";
            case BRICKWALL     -> "Brk";
        };
    }

    /** A tint for the type chip based on its fader behaviour. */
    private static String chipStyle(BandType t) {
        String bg, border;
        switch (modeOf(t)) {
            case GAIN -> { bg = "#fdf5ea"; border = "#d9a25a"; }   // warm — dB faders
            case FREQ -> { bg = "#eef3fc"; border = "#6f9fd8"; }   // cool — frequency
            default   -> { bg = "#f3eefb"; border = "#9b87cc"; }   // lilac — phase
        }
        return "-fx-background-color: " + bg + "; -fx-border-color: " + border
                + "; -fx-border-width: 1; -fx-background-radius: 4; -fx-border-radius: 4; "
                + "-fx-padding: 1 2 1 2;";
    }

    private static String typeTextColor(BandType t) {
        return switch (modeOf(t)) {
            case GAIN  -> "#9a5a00";
            case FREQ  -> "#15508f";
            case PHASE -> "#553399";
        };
    }

    /** The value-cap fill per fader mode. */
    private static String capColor(BandType t) {
        return switch (modeOf(t)) {
            case GAIN  -> "#c8821f";
            case FREQ  -> "#3a78c0";
            case PHASE -> "#7a5cc0";
        };
    }

    /**
     * A {@link SliderSkin} that restyles the track and drops the value cap Label
     * into the thumb, styled as a small box, so the cap moves with the thumb.
     */
    private static final class ValueCapSkin extends SliderSkin {
        ValueCapSkin(Slider s, Label cap, String fill) {
            super(s);
            // The track and thumb are found by their style classes among the SliderSkin's
            // children. Nodes without those classes are left as they are.
            for (Node n : getChildren()) {
                var cls = n.getStyleClass();
                if (cls.contains("track")) {
                    // Grey track, lighter along its middle.
                    n.setStyle("-fx-background-color: linear-gradient(to right, "
                            + "#9aa1aa, #d2d7de 45%, #d2d7de 55%, #9aa1aa); "
                            + "-fx-background-insets: 0; -fx-background-radius: 3; "
                            + "-fx-pref-width: 6;");
                } else if (cls.contains("thumb") && n instanceof StackPane thumb) {
                    // Placing the cap inside the thumb makes it move with the thumb.
                    thumb.getChildren().add(cap);
                    // The cap box: fill-tinted gradient + darker edge + shadow.
                    thumb.setStyle("-fx-background-color: linear-gradient(to bottom, "
                            + "derive(" + fill + ", 34%), " + fill + "); "
                            + "-fx-background-radius: 3; -fx-border-color: derive(" + fill + ", -30%); "
                            + "-fx-border-radius: 3; -fx-border-width: 1; -fx-padding: 1 4 1 4; "
                            + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.30), 3, 0, 0, 1);");
                    // Size the thumb from its content (min = max = pref, pref computed).
                    thumb.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
                    // With min and max pinned to pref and pref computed, the thumb grows to fit
                    // the cap text.
                    thumb.setPrefSize(Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE);
                    thumb.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
                }
            }
        }
    }

    /**
     * Twelve scroll steps multiply by exactly 2, one octave.
     */
    private static final double FREQ_STEP = Math.pow(2, 1.0 / 12); // 1/12 octave per scroll step
    private static final double Q_STEP = 0.05;              // Q per scroll step

    private static final double RANGE = 12.0;
    private static final double STRIP_W = 46;                       // fixed width of one strip
    private static final double FADER_H = 118;                      // preferred fader height

    private static FaderMode modeOf(BandType t) {
        // Gain is tested first, so a type that uses gain gets a gain fader even before the
        // PHASE_EQ test.
        if (BandFields.usesGain(t)) return FaderMode.GAIN;
        if (t == BandType.PHASE_EQ) return FaderMode.PHASE;
        return FaderMode.FREQ;   // everything else is driven by its frequency
    }

}
