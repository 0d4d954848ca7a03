package nu.jaldavel.shared.ui;

import java.util.List;

/**
 * The pages that {@link HelpView} and {@link HelpWindow} show: an app's help
 * topics grouped into sections, in display order. Topic bodies are written in
 * the {@link HelpMarkup} subset; {@code [[topic-id|Label]]} links to a topic.
 *
 * @param appName  the app's name, for the Help window's title
 * @param sections the sidebar sections; the first topic is the start page
 */
public record HelpBook(String appName, List<Section> sections) {

    /** A single help page: a sidebar entry plus the markup shown when selected. */
    public record Topic(String id, String title, String body) {}

    /** A titled group of topics in the sidebar. */
    public record Section(String title, List<Topic> topics) {}

    /** The start page: the first topic of the first section. */
    public Topic first() {
        return sections.getFirst().topics().getFirst();
    }
}
