# Shared by the stand-ins for the device's commands (pm, am, settings): the device's state is kept in
# $DEVICE_STATE. users: a line "id:name:flags" a user, the owner 0 first; current: the current user's id.
S=${DEVICE_STATE:?DEVICE_STATE is not set}
mkdir -p "$S"
[ -f "$S/users" ] || echo "0:Owner:c13" > "$S/users"
[ -f "$S/current" ] || echo 0 > "$S/current"
