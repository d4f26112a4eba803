/*
 * Declares one object of named icon constants. Each is an IconGlyph built from a codepoint and the
 * font it must be drawn with, and the constants are grouped by the screen or feature that uses
 * them. Callers read a property such as play or back directly. The all list exposes the same
 * constants as name and glyph pairs for code that needs to walk the whole set. Nothing is computed
 * or changed after initialization. The one ordering rule is that properties are set top to bottom
 * when the object is first touched, which is why all comes after every constant.
 */
package com.garvefen.kankan.ui.icons

/**
 * Centralized icon catalogue. Uses Ionicons, plus Material Design Icons for
 * a handful of glyphs tagged with `IconFont.MDI`.
 *
 * Codepoints are hex literals in the Unicode Private Use Area.
 */
object AppIcons {

    // ---- Tabs ----
    val tabHome: IconGlyph          = IconGlyph(0xF382, IconFont.IONICONS)
    val tabRanking: IconGlyph       = IconGlyph(0xF59B, IconFont.IONICONS)
    val tabMine: IconGlyph          = IconGlyph(0xF4A5, IconFont.IONICONS)

    // ---- Navigation ----
    val back: IconGlyph             = IconGlyph(0xF229, IconFont.IONICONS)
    /**
     * forward shares 0xF23B with intro further down. Every name is its own property, so editing
     * one codepoint leaves the others that share it on the old glyph.
     */
    val forward: IconGlyph          = IconGlyph(0xF23B, IconFont.IONICONS)
    val chevronDown: IconGlyph      = IconGlyph(0xF232, IconFont.IONICONS)
    val chevronUp: IconGlyph        = IconGlyph(0xF241, IconFont.IONICONS)

    // ---- Common actions ----
    val search: IconGlyph           = IconGlyph(0xF55F, IconFont.IONICONS)
    val close: IconGlyph            = IconGlyph(0xF24A, IconFont.IONICONS)
    val closeCircle: IconGlyph      = IconGlyph(0xF24B, IconFont.IONICONS)
    val check: IconGlyph            = IconGlyph(0xF21D, IconFont.IONICONS)
    /**
     * The checkCircle codepoint 0xF21E is reused by downloaded and success, so those three names
     * render identically.
     */
    val checkCircle: IconGlyph      = IconGlyph(0xF21E, IconFont.IONICONS)
    val moreVertical: IconGlyph     = IconGlyph(0xF2D4, IconFont.IONICONS)
    val moreHorizontal: IconGlyph   = IconGlyph(0xF2CE, IconFont.IONICONS)

    // ---- AI / magic ----
    val sparkles: IconGlyph         = IconGlyph(0xF58C, IconFont.IONICONS)

    // ---- Bookmarks / history ----
    val history: IconGlyph          = IconGlyph(0xF5DE, IconFont.IONICONS)
    val favorite: IconGlyph         = IconGlyph(0xF36A, IconFont.IONICONS)
    val favoriteOutline: IconGlyph  = IconGlyph(0xF377, IconFont.IONICONS)

    // ---- Library ----
    val download: IconGlyph         = IconGlyph(0xF2B9, IconFont.IONICONS)
    /**
     * downloading below reuses this 0xF2BA codepoint, so the outline download icon and the
     * in-progress download state look the same.
     */
    val downloadOutline: IconGlyph  = IconGlyph(0xF2BA, IconFont.IONICONS)
    val watchTogether: IconGlyph    = IconGlyph(0xF49F, IconFont.IONICONS)
    /**
     * room in the feedback group points at this same 0xF4A3 codepoint.
     */
    val watchTogetherOutline: IconGlyph = IconGlyph(0xF4A3, IconFont.IONICONS)

    // ---- Mine ----
    val settings: IconGlyph         = IconGlyph(0xF56C, IconFont.IONICONS)
    val person: IconGlyph           = IconGlyph(0xF4AA, IconFont.IONICONS)

    // ---- Auth / sync ----
    val login: IconGlyph            = IconGlyph(0xF3CE, IconFont.IONICONS)
    /**
     * exit further down reuses the 0xF3D1 codepoint, so logout and exit share one glyph.
     */
    val logout: IconGlyph           = IconGlyph(0xF3D1, IconFont.IONICONS)
    val sync: IconGlyph             = IconGlyph(0xF5BA, IconFont.IONICONS)
    val cloud: IconGlyph            = IconGlyph(0xF25D, IconFont.IONICONS)
    val cloudDone: IconGlyph        = IconGlyph(0xF255, IconFont.IONICONS)
    val cloudOff: IconGlyph         = IconGlyph(0xF25B, IconFont.IONICONS)
    val cloudUpload: IconGlyph      = IconGlyph(0xF260, IconFont.IONICONS)
    val eye: IconGlyph              = IconGlyph(0xF2EA, IconFont.IONICONS)
    val eyeOff: IconGlyph           = IconGlyph(0xF2E8, IconFont.IONICONS)
    val key: IconGlyph              = IconGlyph(0xF3A4, IconFont.IONICONS)

    // ---- Player settings ----
    val autoPlayNext: IconGlyph     = IconGlyph(0xF4E2, IconFont.IONICONS)
    /**
     * speedometer in the transport group has the same 0xF590 codepoint, so the two names are
     * interchangeable on screen.
     */
    val speed: IconGlyph            = IconGlyph(0xF590, IconFont.IONICONS)
    /**
     * sort reuses 0xF5B1, so a swap-source row and a sort control show the same glyph.
     */
    val swapSource: IconGlyph       = IconGlyph(0xF5B1, IconFont.IONICONS)

    // ---- Diagnostics / storage ----
    val storage: IconGlyph          = IconGlyph(0xF569, IconFont.IONICONS)
    val timer: IconGlyph            = IconGlyph(0xF5E1, IconFont.IONICONS)
    val battery: IconGlyph          = IconGlyph(0xF18B, IconFont.IONICONS)
    val batteryFull: IconGlyph      = IconGlyph(0xF188, IconFont.IONICONS)
    /**
     * clock has the same 0xF5DE codepoint as history. Giving either one a distinct glyph means
     * changing only that property.
     */
    val clock: IconGlyph            = IconGlyph(0xF5DE, IconFont.IONICONS)
    val wifi: IconGlyph             = IconGlyph(0xF632, IconFont.IONICONS)
    val wifiOff: IconGlyph          = IconGlyph(0xF632, IconFont.IONICONS)   // same glyph as Wifi
    val palette: IconGlyph          = IconGlyph(0xF27E, IconFont.IONICONS)
    val star: IconGlyph             = IconGlyph(0xF599, IconFont.IONICONS)

    // ---- Actions / utility ----
    val cast: IconGlyph             = IconGlyph(0xF0118, IconFont.MDI)
    /**
     * update in the settings rows uses this same 0xF258 codepoint.
     */
    val cloudDownload: IconGlyph    = IconGlyph(0xF258, IconFont.IONICONS)
    /**
     * cache in the settings rows reuses 0xF5F6, so clearing cache and deleting items share a
     * glyph.
     */
    val trash: IconGlyph            = IconGlyph(0xF5F6, IconFont.IONICONS)
    /**
     * lock (0xF3C8) is a different codepoint from lockClosed (0xF3C7) and lockOpen (0xF3CA), even
     * though the names are close.
     */
    val lock: IconGlyph             = IconGlyph(0xF3C8, IconFont.IONICONS)

    // ---- Info / about ----
    val info: IconGlyph             = IconGlyph(0xF399, IconFont.IONICONS)
    val shield: IconGlyph           = IconGlyph(0xF579, IconFont.IONICONS)

    // ---- Settings rows ----
    val language: IconGlyph         = IconGlyph(0xF3AA, IconFont.IONICONS)
    val help: IconGlyph             = IconGlyph(0xF37E, IconFont.IONICONS)
    val mail: IconGlyph             = IconGlyph(0xF434, IconFont.IONICONS)
    val code: IconGlyph             = IconGlyph(0xF26F, IconFont.IONICONS)
    val update: IconGlyph           = IconGlyph(0xF258, IconFont.IONICONS)
    val cache: IconGlyph            = IconGlyph(0xF5F6, IconFont.IONICONS)
    val file: IconGlyph             = IconGlyph(0xF2B4, IconFont.IONICONS)

    // ---- Player transport ----
    val play: IconGlyph             = IconGlyph(0xF4C6, IconFont.IONICONS)
    /**
     * pauseDownload reuses this 0xF493 codepoint. pauseCircle, at 0xF494, is a separate glyph.
     */
    val pause: IconGlyph            = IconGlyph(0xF493, IconFont.IONICONS)
    val playCircle: IconGlyph       = IconGlyph(0xF4CD, IconFont.IONICONS)
    val pauseCircle: IconGlyph      = IconGlyph(0xF494, IconFont.IONICONS)
    val skipPrev: IconGlyph         = IconGlyph(0xF4D8, IconFont.IONICONS)
    val skipNext: IconGlyph         = IconGlyph(0xF4DE, IconFont.IONICONS)
    val playForward: IconGlyph      = IconGlyph(0xF4D0, IconFont.IONICONS)
    val playBack: IconGlyph         = IconGlyph(0xF4C7, IconFont.IONICONS)
    val send: IconGlyph             = IconGlyph(0xF565, IconFont.IONICONS)
    val fullscreen: IconGlyph       = IconGlyph(0xF2E1, IconFont.IONICONS)
    val fullscreenExit: IconGlyph   = IconGlyph(0xF28A, IconFont.IONICONS)
    /**
     * pipOutline is declared with the same MDI codepoint 0xF0E58, so filled and outline variants
     * do not differ here.
     */
    val pip: IconGlyph              = IconGlyph(0xF0E58, IconFont.MDI)
    val lockClosed: IconGlyph       = IconGlyph(0xF3C7, IconFont.IONICONS)
    val lockOpen: IconGlyph         = IconGlyph(0xF3CA, IconFont.IONICONS)
    /**
     * refresh and replay on the next line share 0xF514. reload, at 0xF51E, is a different
     * codepoint.
     */
    val refresh: IconGlyph          = IconGlyph(0xF514, IconFont.IONICONS)
    val replay: IconGlyph           = IconGlyph(0xF514, IconFont.IONICONS)
    val list: IconGlyph             = IconGlyph(0xF3BF, IconFont.IONICONS)
    /** Episode list (选集); the same glyph as [list]. */
    val episodes: IconGlyph         = IconGlyph(0xF3BF, IconFont.IONICONS)
    val speedometer: IconGlyph      = IconGlyph(0xF590, IconFont.IONICONS)
    /**
     * quality, castConnected, castOff and fastForward are drawn with the MDI font. Rendering them
     * with the Ionicons font would look up the same number in a font that was not chosen for it.
     */
    val quality: IconGlyph          = IconGlyph(0xF07CF, IconFont.MDI)
    val castConnected: IconGlyph    = IconGlyph(0xF0119, IconFont.MDI)
    val castOff: IconGlyph          = IconGlyph(0xF078A, IconFont.MDI)
    val volume: IconGlyph           = IconGlyph(0xF613, IconFont.IONICONS)
    val brightness: IconGlyph       = IconGlyph(0xF5AE, IconFont.IONICONS)
    val fastForward: IconGlyph      = IconGlyph(0xF0211, IconFont.MDI)

    // ---- Player overlays / context ----
    val pipOutline: IconGlyph       = IconGlyph(0xF0E58, IconFont.MDI)
    val share: IconGlyph            = IconGlyph(0xF575, IconFont.IONICONS)
    /**
     * intro reuses forward's 0xF23B codepoint, so an intro marker looks like the forward
     * navigation arrow.
     */
    val intro: IconGlyph            = IconGlyph(0xF23B, IconFont.IONICONS)
    val playBadge: IconGlyph        = IconGlyph(0xF4C6, IconFont.IONICONS)

    // ---- Downloads / dialogs ----
    val folderDownload: IconGlyph   = IconGlyph(0xF10E9, IconFont.MDI)
    /**
     * movie is an MDI glyph while film and video on the following lines are Ionicons glyphs, so
     * mixing them in one row mixes the two fonts.
     */
    val movie: IconGlyph            = IconGlyph(0xF0FCF, IconFont.MDI)
    val film: IconGlyph             = IconGlyph(0xF2FF, IconFont.IONICONS)
    val image: IconGlyph            = IconGlyph(0xF38F, IconFont.IONICONS)
    val video: IconGlyph            = IconGlyph(0xF611, IconFont.IONICONS)

    /**
     * These four download states reuse codepoints declared above: pause, play, downloadOutline and
     * checkCircle. They differ from those icons only by name.
     */
    val pauseDownload: IconGlyph    = IconGlyph(0xF493, IconFont.IONICONS)
    val resumeDownload: IconGlyph   = IconGlyph(0xF4C6, IconFont.IONICONS)
    val downloading: IconGlyph      = IconGlyph(0xF2BA, IconFont.IONICONS)
    val downloaded: IconGlyph       = IconGlyph(0xF21E, IconFont.IONICONS)

    // ---- Feedback / status ----
    val errorCircle: IconGlyph      = IconGlyph(0xF114, IconFont.IONICONS)
    /**
     * warning and errorCircle sit in the same font, so they can be swapped without changing the
     * IconFont argument.
     */
    val warning: IconGlyph          = IconGlyph(0xF629, IconFont.IONICONS)
    val hourglass: IconGlyph        = IconGlyph(0xF386, IconFont.IONICONS)
    val cellular: IconGlyph         = IconGlyph(0xF209, IconFont.IONICONS)
    /**
     * room shares 0xF4A3 with watchTogetherOutline.
     */
    val room: IconGlyph             = IconGlyph(0xF4A3, IconFont.IONICONS)
    val link: IconGlyph             = IconGlyph(0xF3B9, IconFont.IONICONS)
    val copy: IconGlyph             = IconGlyph(0xF290, IconFont.IONICONS)
    /**
     * exit shares 0xF3D1 with logout.
     */
    val exit: IconGlyph             = IconGlyph(0xF3D1, IconFont.IONICONS)
    val add: IconGlyph              = IconGlyph(0xF103, IconFont.IONICONS)
    val remove: IconGlyph           = IconGlyph(0xF520, IconFont.IONICONS)
    /**
     * radioOn (0xF503) and radioOff (0xF500) are distinct codepoints, unlike the wifi pair, so
     * selected and unselected states look different.
     */
    val radioOn: IconGlyph          = IconGlyph(0xF503, IconFont.IONICONS)
    val radioOff: IconGlyph         = IconGlyph(0xF500, IconFont.IONICONS)
    val notifications: IconGlyph    = IconGlyph(0xF47F, IconFont.IONICONS)
    val scan: IconGlyph             = IconGlyph(0xF55A, IconFont.IONICONS)
    /**
     * sort shares 0xF5B1 with swapSource.
     */
    val sort: IconGlyph             = IconGlyph(0xF5B1, IconFont.IONICONS)
    val filter: IconGlyph           = IconGlyph(0xF48B, IconFont.IONICONS)

    // ---- misc ----
    val reload: IconGlyph           = IconGlyph(0xF51E, IconFont.IONICONS)
    /**
     * success is the last constant and shares 0xF21E with checkCircle and downloaded. The all list
     * below reads every constant, and object properties initialize top to bottom, so a new icon
     * must be declared above it. It must also be added to that list by hand, because nothing
     * builds the list from the properties. The list is keyed by name, not by glyph, so shared
     * codepoints show up more than once there, for example under Play, PlayBadge and
     * ResumeDownload.
     */
    val success: IconGlyph          = IconGlyph(0xF21E, IconFont.IONICONS)

    /** Every icon paired with its name. */
    val all: List<Pair<String, IconGlyph>> = listOf(
        "TabHome" to tabHome, "TabRanking" to tabRanking, "TabMine" to tabMine,
        "Back" to back, "Forward" to forward,
        "ChevronDown" to chevronDown, "ChevronUp" to chevronUp,
        "Search" to search, "Close" to close,
        "CloseCircle" to closeCircle, "Check" to check,
        "CheckCircle" to checkCircle, "MoreVertical" to moreVertical,
        "MoreHorizontal" to moreHorizontal, "Sparkles" to sparkles,
        "History" to history, "Favorite" to favorite,
        "FavoriteOutline" to favoriteOutline, "Download" to download,
        "DownloadOutline" to downloadOutline,
        "WatchTogether" to watchTogether,
        "WatchTogetherOutline" to watchTogetherOutline,
        "Settings" to settings, "Person" to person,
        "Login" to login, "Logout" to logout,
        "Sync" to sync, "Cloud" to cloud,
        "CloudDone" to cloudDone, "CloudOff" to cloudOff,
        "CloudUpload" to cloudUpload, "Eye" to eye,
        "EyeOff" to eyeOff, "Key" to key,
        "AutoPlayNext" to autoPlayNext, "Speed" to speed,
        "SwapSource" to swapSource, "Storage" to storage,
        "Timer" to timer, "Battery" to battery,
        "BatteryFull" to batteryFull, "Clock" to clock,
        "Wifi" to wifi, "WifiOff" to wifiOff,
        "Palette" to palette, "Star" to star,
        "Cast" to cast, "CloudDownload" to cloudDownload,
        "Trash" to trash, "Lock" to lock,
        "Info" to info, "Shield" to shield,
        "Language" to language, "Help" to help,
        "Mail" to mail, "Code" to code,
        "Update" to update, "Cache" to cache,
        "File" to file, "Play" to play,
        "Pause" to pause, "PlayCircle" to playCircle,
        "PauseCircle" to pauseCircle, "SkipPrev" to skipPrev,
        "SkipNext" to skipNext, "PlayForward" to playForward,
        "PlayBack" to playBack, "Send" to send,
        "Fullscreen" to fullscreen, "FullscreenExit" to fullscreenExit,
        "Pip" to pip, "LockClosed" to lockClosed,
        "LockOpen" to lockOpen, "Refresh" to refresh,
        "Replay" to replay, "List" to list, "Episodes" to episodes,
        "Speedometer" to speedometer, "Quality" to quality,
        "CastConnected" to castConnected, "CastOff" to castOff,
        "Volume" to volume, "Brightness" to brightness,
        "FastForward" to fastForward, "PipOutline" to pipOutline,
        "Share" to share, "Intro" to intro,
        "PlayBadge" to playBadge, "FolderDownload" to folderDownload,
        "Movie" to movie, "Film" to film,
        "Image" to image, "Video" to video,
        "PauseDownload" to pauseDownload,
        "ResumeDownload" to resumeDownload, "Downloading" to downloading,
        "Downloaded" to downloaded, "ErrorCircle" to errorCircle,
        "Warning" to warning, "Hourglass" to hourglass,
        "Cellular" to cellular, "Room" to room,
        "Link" to link, "Copy" to copy, "Exit" to exit,
        "Add" to add, "Remove" to remove,
        "RadioOn" to radioOn, "RadioOff" to radioOff,
        "Notifications" to notifications, "Scan" to scan,
        "Sort" to sort, "Filter" to filter,
        "Reload" to reload, "Success" to success,
    )
}
