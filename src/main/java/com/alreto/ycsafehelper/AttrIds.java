/*
 * Holds integer attribute ids grouped into one array per custom view, plus index constants that
 * give the slot of each named attribute inside its view's array. The arrays and indexes work in
 * pairs: an index is valid only for the array whose name it starts with, and it must equal the
 * position of that attribute's id in the array. The constants are not always listed in slot order,
 * so read the number itself, not where the line sits.
 */
package com.alreto.ycsafehelper;

/**
 * attr文件id
 */
public final class AttrIds
{
    /** Styleable attribute arrays and the index of each attribute inside them. */
    public final static class Styleable
    {
        /**
         * Two ids: border_width reads slot 0 and border_color reads slot 1, even though
         * border_color is declared first below.
         */
        public static final int[] BorderCircleImageView = { 0x7f010000, 0x7f010001 };

        public static final int BorderCircleImageView_border_color = 1;
        public static final int BorderCircleImageView_border_width = 0;

        public static final int[] ContactItemView = { 0x7f010002, 0x7f010003 };

        public static final int ContactItemView_contactItemImage = 0;
        public static final int ContactItemView_contactItemName = 1;

        /**
         * A single-id array, so its only valid index is 0.
         */
        public static final int[] EaseChatExtendMenu = { 0x7f010004 };

        public static final int EaseChatExtendMenu_numColumns = 0;

        /**
         * Four ids, indexed 0 to 3 by the four constants that follow, in the same order.
         */
        public static final int[] EaseChatMessageList = { 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008 };

        public static final int EaseChatMessageList_msgListMyBubbleBackground = 0;
        public static final int EaseChatMessageList_msgListOtherBubbleBackground = 1;
        public static final int EaseChatMessageList_msgListShowUserAvatar = 2;
        public static final int EaseChatMessageList_msgListShowUserNick = 3;

        /**
         * Five ids; each constant below is its slot, 0 through 4, in declaration order.
         */
        public static final int[] EaseContactList = { 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d };

        public static final int EaseContactList_ctsListPrimaryTextColor = 0;

        public static final int EaseContactList_ctsListPrimaryTextSize = 1;

        public static final int EaseContactList_ctsListShowSiderBar = 2;

        public static final int EaseContactList_ctsListInitialLetterBg = 3;

        public static final int EaseContactList_ctsListInitialLetterColor = 4;

        /**
         * Six ids; the constants below take slots 0 through 5, so cvsListTimeTextSize = 5 is the
         * last entry.
         */
        public static final int[] EaseConversationList = { 0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013 };

        public static final int EaseConversationList_cvsListPrimaryTextColor = 0;

        public static final int EaseConversationList_cvsListSecondaryTextColor = 1;

        public static final int EaseConversationList_cvsListTimeTextColor = 2;

        public static final int EaseConversationList_cvsListPrimaryTextSize = 3;

        public static final int EaseConversationList_cvsListSecondaryTextSize = 4;

        public static final int EaseConversationList_cvsListTimeTextSize = 5;

        public static final int[] EaseEmojiconMenu = { 0x7f010014, 0x7f010015 };

        public static final int EaseEmojiconMenu_bigEmojiconRows = 0;

        public static final int EaseEmojiconMenu_emojiconColumns = 1;

        public static final int[] EaseSwitchButton = { 0x7f010016, 0x7f010017, 0x7f010018 };

        public static final int EaseSwitchButton_switchOpenImage = 0;

        public static final int EaseSwitchButton_switchCloseImage = 1;

        public static final int EaseSwitchButton_switchStatus = 2;

        public static final int[] EaseTitleBar = { 0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c };

        public static final int EaseTitleBar_titleBarTitle = 0;
        public static final int EaseTitleBar_titleBarLeftImage = 1;
        public static final int EaseTitleBar_titleBarRightImage = 2;
        public static final int EaseTitleBar_titleBarBackground = 3;

        public static final int[] FlowLayout = { 0x7f01001d, 0x7f01001e };

        public static final int FlowLayout_horizontalSpacing = 0;
        public static final int FlowLayout_verticalSpacing = 1;

        /**
         * A separate two-id array. Its indexes 0 and 1 refer only to this array, not to
         * FlowLayout, even though both arrays have a horizontalSpacing constant.
         */
        public static final int[] FlowLayout_LayoutParams = { 0x7f01001f, 0x7f010020 };

        public static final int FlowLayout_LayoutParams_layout_breakLine = 0;
        public static final int FlowLayout_LayoutParams_layout_horizontalSpacing = 1;

        /**
         * Seven ids; the constants below cover slots 0 to 6, one each, so SwipeLayout_clickToClose
         * = 6 reads the last entry.
         */
        public static final int[] SwipeLayout = { 0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024, 0x7f010025, 0x7f010026, 0x7f010027 };

        public static final int SwipeLayout_drag_edge = 0;

        public static final int SwipeLayout_leftEdgeSwipeOffset = 1;

        public static final int SwipeLayout_rightEdgeSwipeOffset = 2;

        public static final int SwipeLayout_topEdgeSwipeOffset = 3;

        public static final int SwipeLayout_bottomEdgeSwipeOffset = 4;

        public static final int SwipeLayout_show_mode = 5;

        public static final int SwipeLayout_clickToClose = 6;

        /**
         * Three ids: border_thickness is slot 0, declared last, while the two colour constants
         * take slots 1 and 2.
         */
        public static final int[] roundedimageview = { 0x7f010028, 0x7f010029, 0x7f01002a };

        public static final int roundedimageview_border_inside_color = 1;
        public static final int roundedimageview_border_outside_color = 2;

        public static final int roundedimageview_border_thickness = 0;
    }
}
