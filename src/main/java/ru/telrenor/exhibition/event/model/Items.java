/*
 * Lists the sliding-menu entries and binds each constant to the fragment class that getValue
 * returns for it. Every constant also carries a mutable visible flag, which starts false.
 */
package ru.telrenor.exhibition.event.model;

import ru.telrenor.exhibition.event.ui.slidingmenu.content.AboutAppFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.ExitFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.HelpFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.MainFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.MaterialsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.OrgContactsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.RatingFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.RefreshFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.StarClubFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.StartFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.chats.ChatsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.expert.ExpertsListFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.maps.MapsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.news.NewsListFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.notes.NotesFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.notifications.NotificationsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.participants.ParticipantsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.partners.PartnersFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.profile.FragmentUserSettings;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.program.ProgramTabFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.voting.VotingsFragment;

/**
 * Declaration order fixes ordinal() and the order of values(), so inserting or moving a constant
 * changes both for any code that relies on them.
 */
public enum Items {
    item_chats(ChatsFragment.class),
    item_contacts(OrgContactsFragment.class),
    item_exit(ExitFragment.class),
    item_experts(ExpertsListFragment.class),
    item_help(HelpFragment.class),
    item_main(MainFragment.class),
    item_maps(MapsFragment.class),
    item_news(NewsListFragment.class),
    item_notes(NotesFragment.class),
    item_notifications(NotificationsFragment.class),
    item_participants(ParticipantsFragment.class),
    item_profile(FragmentUserSettings.class),
    item_program(ProgramTabFragment.class),          // Программа мероприятия
    item_refresh(RefreshFragment.class),
    item_start(StartFragment.class),                // Выбор мероприятия
    item_votings(VotingsFragment.class),            // Опросы
    item_about(AboutAppFragment.class),
    item_partners(PartnersFragment.class),
    item_rating(RatingFragment.class),
    item_materials(MaterialsFragment.class),
    item_star_club(StarClubFragment.class);

    /**
     * Each enum constant is a single shared instance, so this flag is seen by all code that
     * touches the constant. Setting it anywhere changes it everywhere, and nothing in the enum
     * resets it.
     */
    public boolean visible = false;
    /**
     * Raw Class of the fragment for this entry, fixed at construction. Every constant declared
     * here passes a class literal, so it is never null.
     */
    private final Class clazz;

    Items(Class clazz) {
        this.clazz = clazz;
    }

    /**
     * Returns the fragment class itself; callers get the type, not an instance.
     */
    public Class getValue() {
        return clazz;
    }
}
