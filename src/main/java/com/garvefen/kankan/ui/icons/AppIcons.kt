package com.garvefen.kankan.ui.icons

/**
 * Centralized icon catalogue. Uses Ionicons, plus Material Design Icons for
 * a handful of glyphs tagged with `IconFont.MDI`.
 *
 * Codepoints are hex literals in the Unicode Private Use Area.
 */
object AppIcons {

    // ---- Tabs ----
    val TabHome: IconGlyph          = IconGlyph(0xF382, IconFont.IONICONS)
    val TabRanking: IconGlyph       = IconGlyph(0xF59B, IconFont.IONICONS)
    val TabMine: IconGlyph          = IconGlyph(0xF4A5, IconFont.IONICONS)

    // ---- Navigation ----
    val Back: IconGlyph             = IconGlyph(0xF229, IconFont.IONICONS)
    val Forward: IconGlyph          = IconGlyph(0xF23B, IconFont.IONICONS)
    val ChevronDown: IconGlyph      = IconGlyph(0xF232, IconFont.IONICONS)
    val ChevronUp: IconGlyph        = IconGlyph(0xF241, IconFont.IONICONS)

    // ---- Common actions ----
    val Search: IconGlyph           = IconGlyph(0xF55F, IconFont.IONICONS)
    val Close: IconGlyph            = IconGlyph(0xF24A, IconFont.IONICONS)
    val CloseCircle: IconGlyph      = IconGlyph(0xF24B, IconFont.IONICONS)
    val Check: IconGlyph            = IconGlyph(0xF21D, IconFont.IONICONS)
    val CheckCircle: IconGlyph      = IconGlyph(0xF21E, IconFont.IONICONS)
    val MoreVertical: IconGlyph     = IconGlyph(0xF2D4, IconFont.IONICONS)
    val MoreHorizontal: IconGlyph   = IconGlyph(0xF2CE, IconFont.IONICONS)

    // ---- AI / magic ----
    val Sparkles: IconGlyph         = IconGlyph(0xF58C, IconFont.IONICONS)

    // ---- Bookmarks / history ----
    val History: IconGlyph          = IconGlyph(0xF5DE, IconFont.IONICONS)
    val Favorite: IconGlyph         = IconGlyph(0xF36A, IconFont.IONICONS)
    val FavoriteOutline: IconGlyph  = IconGlyph(0xF377, IconFont.IONICONS)

    // ---- Library ----
    val Download: IconGlyph         = IconGlyph(0xF2B9, IconFont.IONICONS)
    val DownloadOutline: IconGlyph  = IconGlyph(0xF2BA, IconFont.IONICONS)
    val WatchTogether: IconGlyph    = IconGlyph(0xF49F, IconFont.IONICONS)
    val WatchTogetherOutline: IconGlyph = IconGlyph(0xF4A3, IconFont.IONICONS)

    // ---- Mine ----
    val Settings: IconGlyph         = IconGlyph(0xF56C, IconFont.IONICONS)
    val Person: IconGlyph           = IconGlyph(0xF4AA, IconFont.IONICONS)

    // ---- Auth / sync ----
    val Login: IconGlyph            = IconGlyph(0xF3CE, IconFont.IONICONS)
    val Logout: IconGlyph           = IconGlyph(0xF3D1, IconFont.IONICONS)
    val Sync: IconGlyph             = IconGlyph(0xF5BA, IconFont.IONICONS)
    val Cloud: IconGlyph            = IconGlyph(0xF25D, IconFont.IONICONS)
    val CloudDone: IconGlyph        = IconGlyph(0xF255, IconFont.IONICONS)
    val CloudOff: IconGlyph         = IconGlyph(0xF25B, IconFont.IONICONS)
    val CloudUpload: IconGlyph      = IconGlyph(0xF260, IconFont.IONICONS)
    val Eye: IconGlyph              = IconGlyph(0xF2EA, IconFont.IONICONS)
    val EyeOff: IconGlyph           = IconGlyph(0xF2E8, IconFont.IONICONS)
    val Key: IconGlyph              = IconGlyph(0xF3A4, IconFont.IONICONS)

    // ---- Player settings ----
    val AutoPlayNext: IconGlyph     = IconGlyph(0xF4E2, IconFont.IONICONS)
    val Speed: IconGlyph            = IconGlyph(0xF590, IconFont.IONICONS)
    val SwapSource: IconGlyph       = IconGlyph(0xF5B1, IconFont.IONICONS)

    // ---- Diagnostics / storage ----
    val Storage: IconGlyph          = IconGlyph(0xF569, IconFont.IONICONS)
    val Timer: IconGlyph            = IconGlyph(0xF5E1, IconFont.IONICONS)
    val Battery: IconGlyph          = IconGlyph(0xF18B, IconFont.IONICONS)
    val BatteryFull: IconGlyph      = IconGlyph(0xF188, IconFont.IONICONS)
    /**
     * Clock uses the same codepoint as History, so the two look identical.
     */
    val Clock: IconGlyph            = IconGlyph(0xF5DE, IconFont.IONICONS)
    val Wifi: IconGlyph             = IconGlyph(0xF632, IconFont.IONICONS)
    val WifiOff: IconGlyph          = IconGlyph(0xF632, IconFont.IONICONS)   // same glyph as Wifi
    val Palette: IconGlyph          = IconGlyph(0xF27E, IconFont.IONICONS)
    val Star: IconGlyph             = IconGlyph(0xF599, IconFont.IONICONS)

    // ---- Actions / utility ----
    val Cast: IconGlyph             = IconGlyph(0xF0118, IconFont.MDI)
    /**
     * Update points at this same codepoint with its own literal. Editing this value leaves Update
     * unchanged.
     */
    val CloudDownload: IconGlyph    = IconGlyph(0xF258, IconFont.IONICONS)
    val Trash: IconGlyph            = IconGlyph(0xF5F6, IconFont.IONICONS)
    val Lock: IconGlyph             = IconGlyph(0xF3C8, IconFont.IONICONS)

    // ---- Info / about ----
    val Info: IconGlyph             = IconGlyph(0xF399, IconFont.IONICONS)
    val Shield: IconGlyph           = IconGlyph(0xF579, IconFont.IONICONS)

    // ---- Settings rows ----
    val Language: IconGlyph         = IconGlyph(0xF3AA, IconFont.IONICONS)
    val Help: IconGlyph             = IconGlyph(0xF37E, IconFont.IONICONS)
    val Mail: IconGlyph             = IconGlyph(0xF434, IconFont.IONICONS)
    val Code: IconGlyph             = IconGlyph(0xF26F, IconFont.IONICONS)
    /**
     * Update uses the same codepoint as CloudDownload. Changing one here does not change the
     * other.
     */
    val Update: IconGlyph           = IconGlyph(0xF258, IconFont.IONICONS)
    /**
     * Cache uses the same codepoint as Trash.
     */
    val Cache: IconGlyph            = IconGlyph(0xF5F6, IconFont.IONICONS)
    val File: IconGlyph             = IconGlyph(0xF2B4, IconFont.IONICONS)

    // ---- Player transport ----
    val Play: IconGlyph             = IconGlyph(0xF4C6, IconFont.IONICONS)
    val Pause: IconGlyph            = IconGlyph(0xF493, IconFont.IONICONS)
    val PlayCircle: IconGlyph       = IconGlyph(0xF4CD, IconFont.IONICONS)
    val PauseCircle: IconGlyph      = IconGlyph(0xF494, IconFont.IONICONS)
    val SkipPrev: IconGlyph         = IconGlyph(0xF4D8, IconFont.IONICONS)
    val SkipNext: IconGlyph         = IconGlyph(0xF4DE, IconFont.IONICONS)
    val PlayForward: IconGlyph      = IconGlyph(0xF4D0, IconFont.IONICONS)
    val PlayBack: IconGlyph         = IconGlyph(0xF4C7, IconFont.IONICONS)
    val Send: IconGlyph             = IconGlyph(0xF565, IconFont.IONICONS)
    val Fullscreen: IconGlyph       = IconGlyph(0xF2E1, IconFont.IONICONS)
    val FullscreenExit: IconGlyph   = IconGlyph(0xF28A, IconFont.IONICONS)
    /**
     * 0xF0E58 is above 0xFFFF, so it cannot fit in one Kotlin Char and needs a UTF-16 surrogate
     * pair in a String. PipOutline uses the same value, so the two draw the same glyph.
     */
    val Pip: IconGlyph              = IconGlyph(0xF0E58, IconFont.MDI)
    val LockClosed: IconGlyph       = IconGlyph(0xF3C7, IconFont.IONICONS)
    val LockOpen: IconGlyph         = IconGlyph(0xF3CA, IconFont.IONICONS)
    val Refresh: IconGlyph          = IconGlyph(0xF514, IconFont.IONICONS)
    /**
     * Replay uses the same codepoint as Refresh.
     */
    val Replay: IconGlyph           = IconGlyph(0xF514, IconFont.IONICONS)
    val List: IconGlyph             = IconGlyph(0xF3BF, IconFont.IONICONS)
    /**
     * Speedometer uses the same codepoint as Speed.
     */
    val Speedometer: IconGlyph      = IconGlyph(0xF590, IconFont.IONICONS)
    /**
     * This codepoint is only meaningful with IconFont.MDI. Changing the font tag without the
     * number would look the glyph up in the wrong font.
     */
    val Quality: IconGlyph          = IconGlyph(0xF07CF, IconFont.MDI)
    /**
     * Cast is one codepoint lower (0xF0118). Both are above 0xFFFF and both are tagged MDI.
     */
    val CastConnected: IconGlyph    = IconGlyph(0xF0119, IconFont.MDI)
    val CastOff: IconGlyph          = IconGlyph(0xF078A, IconFont.MDI)
    val Volume: IconGlyph           = IconGlyph(0xF613, IconFont.IONICONS)
    val Brightness: IconGlyph       = IconGlyph(0xF5AE, IconFont.IONICONS)
    /**
     * This is an MDI glyph, not an Ionicons one. It is separate from PlayForward even though the
     * names are close.
     */
    val FastForward: IconGlyph      = IconGlyph(0xF0211, IconFont.MDI)

    // ---- Player overlays / context ----
    val PipOutline: IconGlyph       = IconGlyph(0xF0E58, IconFont.MDI)
    val Share: IconGlyph            = IconGlyph(0xF575, IconFont.IONICONS)
    /**
     * Intro uses the same codepoint as Forward.
     */
    val Intro: IconGlyph            = IconGlyph(0xF23B, IconFont.IONICONS)
    /**
     * PlayBadge uses the same codepoint as Play, and so does ResumeDownload.
     */
    val PlayBadge: IconGlyph        = IconGlyph(0xF4C6, IconFont.IONICONS)

    // ---- Downloads / dialogs ----
    val FolderDownload: IconGlyph   = IconGlyph(0xF10E9, IconFont.MDI)
    /**
     * Movie is MDI while Film is Ionicons, so the two can differ in style.
     */
    val Movie: IconGlyph            = IconGlyph(0xF0FCF, IconFont.MDI)
    val Film: IconGlyph             = IconGlyph(0xF2FF, IconFont.IONICONS)
    val Image: IconGlyph            = IconGlyph(0xF38F, IconFont.IONICONS)
    val Video: IconGlyph            = IconGlyph(0xF611, IconFont.IONICONS)

    /**
     * PauseDownload uses the same codepoint as Pause.
     */
    val PauseDownload: IconGlyph    = IconGlyph(0xF493, IconFont.IONICONS)
    val ResumeDownload: IconGlyph   = IconGlyph(0xF4C6, IconFont.IONICONS)
    /**
     * Downloading uses the same codepoint as DownloadOutline.
     */
    val Downloading: IconGlyph      = IconGlyph(0xF2BA, IconFont.IONICONS)
    /**
     * Downloaded uses the same codepoint as CheckCircle, and so does Success.
     */
    val Downloaded: IconGlyph       = IconGlyph(0xF21E, IconFont.IONICONS)

    // ---- Feedback / status ----
    val ErrorCircle: IconGlyph      = IconGlyph(0xF114, IconFont.IONICONS)
    val Warning: IconGlyph          = IconGlyph(0xF629, IconFont.IONICONS)
    val Hourglass: IconGlyph        = IconGlyph(0xF386, IconFont.IONICONS)
    val Cellular: IconGlyph         = IconGlyph(0xF209, IconFont.IONICONS)
    /**
     * Room uses the same codepoint as WatchTogetherOutline.
     */
    val Room: IconGlyph             = IconGlyph(0xF4A3, IconFont.IONICONS)
    val Link: IconGlyph             = IconGlyph(0xF3B9, IconFont.IONICONS)
    val Copy: IconGlyph             = IconGlyph(0xF290, IconFont.IONICONS)
    /**
     * Exit uses the same codepoint as Logout.
     */
    val Exit: IconGlyph             = IconGlyph(0xF3D1, IconFont.IONICONS)
    val Add: IconGlyph              = IconGlyph(0xF103, IconFont.IONICONS)
    val Remove: IconGlyph           = IconGlyph(0xF520, IconFont.IONICONS)
    val RadioOn: IconGlyph          = IconGlyph(0xF503, IconFont.IONICONS)
    val RadioOff: IconGlyph         = IconGlyph(0xF500, IconFont.IONICONS)
    val Notifications: IconGlyph    = IconGlyph(0xF47F, IconFont.IONICONS)
    val Scan: IconGlyph             = IconGlyph(0xF55A, IconFont.IONICONS)
    /**
     * Sort uses the same codepoint as SwapSource.
     */
    val Sort: IconGlyph             = IconGlyph(0xF5B1, IconFont.IONICONS)
    val Filter: IconGlyph           = IconGlyph(0xF48B, IconFont.IONICONS)

    // ---- misc ----
    val Reload: IconGlyph           = IconGlyph(0xF51E, IconFont.IONICONS)
    /**
     * Any icon added to this object must also be added to `all` below by hand. That list is typed
     * out, not derived from these properties, and its names are string literals that a rename will
     * not update.
     */
    val Success: IconGlyph          = IconGlyph(0xF21E, IconFont.IONICONS)

    /** Every icon paired with its name. */
    val all: List<Pair<String, IconGlyph>> = listOf(
        "TabHome" to TabHome, "TabRanking" to TabRanking, "TabMine" to TabMine,
        "Back" to Back, "Forward" to Forward,
        "ChevronDown" to ChevronDown, "ChevronUp" to ChevronUp,
        "Search" to Search, "Close" to Close,
        "CloseCircle" to CloseCircle, "Check" to Check,
        "CheckCircle" to CheckCircle, "MoreVertical" to MoreVertical,
        "MoreHorizontal" to MoreHorizontal, "Sparkles" to Sparkles,
        "History" to History, "Favorite" to Favorite,
        "FavoriteOutline" to FavoriteOutline, "Download" to Download,
        "DownloadOutline" to DownloadOutline,
        "WatchTogether" to WatchTogether,
        "WatchTogetherOutline" to WatchTogetherOutline,
        "Settings" to Settings, "Person" to Person,
        "Login" to Login, "Logout" to Logout,
        "Sync" to Sync, "Cloud" to Cloud,
        "CloudDone" to CloudDone, "CloudOff" to CloudOff,
        "CloudUpload" to CloudUpload, "Eye" to Eye,
        "EyeOff" to EyeOff, "Key" to Key,
        "AutoPlayNext" to AutoPlayNext, "Speed" to Speed,
        "SwapSource" to SwapSource, "Storage" to Storage,
        "Timer" to Timer, "Battery" to Battery,
        "BatteryFull" to BatteryFull, "Clock" to Clock,
        "Wifi" to Wifi, "WifiOff" to WifiOff,
        "Palette" to Palette, "Star" to Star,
        "Cast" to Cast, "CloudDownload" to CloudDownload,
        "Trash" to Trash, "Lock" to Lock,
        "Info" to Info, "Shield" to Shield,
        "Language" to Language, "Help" to Help,
        "Mail" to Mail, "Code" to Code,
        "Update" to Update, "Cache" to Cache,
        "File" to File, "Play" to Play,
        "Pause" to Pause, "PlayCircle" to PlayCircle,
        "PauseCircle" to PauseCircle, "SkipPrev" to SkipPrev,
        "SkipNext" to SkipNext, "PlayForward" to PlayForward,
        "PlayBack" to PlayBack, "Send" to Send,
        "Fullscreen" to Fullscreen, "FullscreenExit" to FullscreenExit,
        "Pip" to Pip, "LockClosed" to LockClosed,
        "LockOpen" to LockOpen, "Refresh" to Refresh,
        "Replay" to Replay, "List" to List,
        "Speedometer" to Speedometer, "Quality" to Quality,
        "CastConnected" to CastConnected, "CastOff" to CastOff,
        "Volume" to Volume, "Brightness" to Brightness,
        "FastForward" to FastForward, "PipOutline" to PipOutline,
        "Share" to Share, "Intro" to Intro,
        "PlayBadge" to PlayBadge, "FolderDownload" to FolderDownload,
        "Movie" to Movie, "Film" to Film,
        "Image" to Image, "Video" to Video,
        "PauseDownload" to PauseDownload,
        "ResumeDownload" to ResumeDownload, "Downloading" to Downloading,
        "Downloaded" to Downloaded, "ErrorCircle" to ErrorCircle,
        "Warning" to Warning, "Hourglass" to Hourglass,
        "Cellular" to Cellular, "Room" to Room,
        "Link" to Link, "Copy" to Copy, "Exit" to Exit,
        "Add" to Add, "Remove" to Remove,
        "RadioOn" to RadioOn, "RadioOff" to RadioOff,
        "Notifications" to Notifications, "Scan" to Scan,
        "Sort" to Sort, "Filter" to Filter,
        "Reload" to Reload, "Success" to Success,
    )
}
