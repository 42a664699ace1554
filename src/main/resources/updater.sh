#!/bin/bash
# Updates the installed macOS app to the latest release: downloads the release's disk image, replaces
# the app of the same name in $APPLICATIONS_DIR with the one in the image, and opens it. Each step is
# announced on a line of its own that begins with the phrase the updater window counts.
set -eu

applications=${APPLICATIONS_DIR:-/Applications}
tmp=${TMPDIR:-/tmp}
tmp=${tmp%/}
mount_point="$tmp/updater-mount"

if [ -z "${RELEASE_URL:-}" ]; then
    echo "RELEASE_URL is not set: no release to update from."
    exit 1
fi

echo "Fetching the latest release information from $RELEASE_URL"
release=$(curl -fsSL "$RELEASE_URL")

echo "Locating the disk image of the latest release"
url=$(echo "$release" | grep -o '"browser_download_url"[[:space:]]*:[[:space:]]*"[^"]*\.dmg"' | head -n 1 |
    sed 's/.*"\([^"]*\)"$/\1/')
if [ -z "$url" ]; then
    echo "The latest release has no disk image."
    exit 1
fi
image="$tmp/${url##*/}"

if [ -d "$mount_point" ]; then
    echo "Detaching previously mounted image at $mount_point"
    hdiutil detach "$mount_point"
fi

echo "Downloading $url"
curl -fL -o "$image" "$url"

echo "Mounting $image"
hdiutil attach "$image" -nobrowse -mountpoint "$mount_point"
app=$(cd "$mount_point" && ls -d *.app | head -n 1)
if [ -z "$app" ]; then
    echo "The disk image holds no app."
    exit 1
fi

old=
if [ -d "$applications/$app" ]; then
    old="$applications/${app%.app} $(date +%Y%m%d%H%M%S).app"
    echo "Renaming the installed $app to ${old##*/}"
    mv "$applications/$app" "$old"
fi

echo "Copying $app to $applications"
cp -R "$mount_point/$app" "$applications/"

if [ -n "$old" ]; then
    echo "Moving ${old##*/} to the Trash"
    mkdir -p "$HOME/.Trash"
    mv "$old" "$HOME/.Trash/"
fi

echo "Detaching the mounted image"
hdiutil detach "$mount_point"

echo "Deleting the downloaded image"
rm -f "$image"

echo "Opening $app"
open "$applications/$app"
